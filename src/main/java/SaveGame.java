/**
 * Settings, language and progress, one record of slotCount ints in the record store storeName.
 * Slots: 0 sound, 1 vibration, 2 the new-save flag, 3 game complete (set by the stage when the last
 * round is cleared), 4 kept at 0, 5 written by the Round Override cheat, 6 the round to play, 7 the
 * language (-1 until chosen). Every setter stores the record.
 */
final class SaveGame {
    int[] data;
    final int slotCount = 8;
    final String storeName = "save";

    /** The stored language applies from the start, before the save itself is loaded. */
    SaveGame(final MainScreen host) {
        final int[] stored = CacheUtil.load(0, slotCount, false, storeName);
        if (stored != null && stored[7] >= 0) {
            OptionIndex.current = stored[7];
        }
    }

    /** Progress back to the first round; stores the record only when asked. */
    final void reset(final boolean store) {
        data[5] = 0;
        data[6] = 1;
        if (store) {
            store();
        }
    }

    final void setFlag(final boolean flag) {
        set(2, flag ? 1 : 0);
    }

    final boolean isComplete() {
        return data[3] != 0;
    }

    final boolean isSoundEnabled() {
        return data[0] != 0;
    }

    final void setSoundEnabled(final boolean enabled) {
        set(0, enabled ? 1 : 0);
    }

    final boolean isVibrationEnabled() {
        return data[1] != 0;
    }

    final void setVibrationEnabled(final boolean enabled) {
        set(1, enabled ? 1 : 0);
    }

    final void setOption(final int option) {
        set(7, option);
    }

    final void setRound(final int round) {
        set(6, round);
    }

    private void set(final int slot, final int value) {
        data[slot] = value;
        store();
    }

    private void store() {
        CacheUtil.store(0, data, storeName);
    }
}
