// Part of the replacement server (see StubServer): bill payment and inquiries, from the bill registry in stubs/data.
package stubserver;

final class BillRoutes {

    private BillRoutes() {
    }

    static void register(StubServer server) {
    }
}
