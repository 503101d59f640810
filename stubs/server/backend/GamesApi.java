package backend;

/** Backend stand-in: math labs and games: labs, game data, game time played and bought. */
class GamesApi {

    static void register(Backend b) {
    }
}
