package backend;

/** Backend stand-in: rewards, certificates and the amplifier. */
class RewardsApi {

    static void register(Backend b) {
    }
}
