// Part of the replacement server (see StubServer): weather forecasts and the release note.
package stubserver;

final class InfoRoutes {

    private InfoRoutes() {
    }

    static void register(StubServer server) {
    }
}
