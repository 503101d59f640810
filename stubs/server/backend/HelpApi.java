package backend;

/** Backend stand-in: helpers over a question: videos with captions, read-aloud sound, scratch-paper upload. */
class HelpApi {

    static void register(Backend b) {
    }
}
