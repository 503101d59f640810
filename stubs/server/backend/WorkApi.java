package backend;

/** Backend stand-in: assignments and assessments: start, work records, question lists, submit, results, hint and video events. */
class WorkApi {

    static void register(Backend b) {
    }
}
