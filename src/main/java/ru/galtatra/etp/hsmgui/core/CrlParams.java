package ru.galtatra.etp.hsmgui.core;

/**
 * Параметры списка отзыва; время - в миллисекундах от начала эпохи
 */
public class CrlParams {
    private long thisUpdate;
    private long nextUpdate;

    /**
     * Both values are stored as given; nextUpdate is never compared with thisUpdate here.
     */
    public CrlParams(long thisUpdate, long nextUpdate) {
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
    }

    public long getThisUpdate() {
        return thisUpdate;
    }

    public long getNextUpdate() {
        return nextUpdate;
    }
}
