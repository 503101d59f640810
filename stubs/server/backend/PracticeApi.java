package backend;

/** Backend stand-in: skill practice and jamming. */
class PracticeApi {

    static void register(Backend b) {
    }
}
