package stubserver;

import static stubserver.StubServer.*;

/** Paths of the server replacement: see StubServer. */
class StartApi {
	static void register() {
	}
}
