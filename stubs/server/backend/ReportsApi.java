package backend;

/** Backend stand-in: reports, aggregated from the recorded work. */
class ReportsApi {

    static void register(Backend b) {
    }
}
