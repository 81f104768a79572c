/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

class QuoteRoutes {
    static void register(StubServer s) {
    }
}
