/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

class InquiryRoutes {
    static void register(StubServer s) {
    }
}
