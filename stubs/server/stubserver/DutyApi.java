package stubserver;

import static stubserver.StubServer.*;

/** Paths of the server replacement: see StubServer. */
class DutyApi {
	static void register() {
	}
}
