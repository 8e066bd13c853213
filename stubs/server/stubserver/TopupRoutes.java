// Part of the replacement server (see StubServer): top-ups, internet packs, orbital credit, receipts, bookmarks and support chat.
package stubserver;

final class TopupRoutes {

    private TopupRoutes() {
    }

    static void register(StubServer server) {
    }
}
