/**
 * Shared constants.
 */
public class Constant {

    // Sound effects, by SoundManager.playSfx index: /Audio/<name>.amr,
    // except index 2, a MIDI jingle (/Audio/<name>.mid).
    public static final String[] sfxName = {
        "sfx_menu",        // 0  menu click
        "sfx_land",        // 1  kart lands after a jump
        "jingle_lose",     // 2  race lost / mission failed (MIDI)
        "sfx_drop",        // 3  player drops an item behind
        "sfx_engine",      // 4  engine running
        "sfx_brake",       // 5  brake
        "sfx_drift",       // 6  drift
        "sfx_rev",         // 7  engine revs at the start
        "sfx_hit",         // 8  kart hit or crash
        "sfx_boost",       // 9  boost
        "sfx_roulette",    // 10 item roulette
        "sfx_item",        // 11 item ready
        "sfx_jump",        // 12 jump
        "sfx_shoot",       // 13 player fires an item
        "sfx_trap",        // 14 player sets a trap
        "sfx_gum",         // 15 gum collected
        "sfx_eat",         // 16 ghost eaten
        "sfx_invincible",  // 17 invincibility
        "sfx_fatality",    // 18 fatality
        "sfx_autopilot",   // 19 autopilot
        "sfx_itembox",     // 20 item box picked up
        "sfx_count",       // 21 countdown beep
        "sfx_go",          // 22 start signal
        "sfx_win"          // 23 race won / mission passed
    };
}
