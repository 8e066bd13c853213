// Part of the replacement server (see StubServer): gift cards, antivirus keys, charge codes, the daily puzzle and prizes.
package stubserver;

final class ProductRoutes {

    private ProductRoutes() {
    }

    static void register(StubServer server) {
    }
}
