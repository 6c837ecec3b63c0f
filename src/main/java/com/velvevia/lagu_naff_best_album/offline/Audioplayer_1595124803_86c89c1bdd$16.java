package com.velvevia.lagu_naff_best_album.offline;

/**
 * Receives track info for one AudioItem and passes it to the activity.
 */
final class Audioplayer_1595124803_86c89c1bdd$16
implements TrackInfoLoader.TrackCallback {
        final Audioplayer_1595124803_86c89c1bdd this$0;
        final AudioItem val$audioItem;

        Audioplayer_1595124803_86c89c1bdd$16(Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem) {
            this.this$0 = activity;
            this.val$audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            Audioplayer_1595124803_86c89c1bdd.access$3300(this.this$0, this.val$audioItem, trackInfo);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 keep the message as an error; other status codes are ignored.
            if(code == -3 || code == -1) {
                this.this$0.trackInfoError = message;
            }

        }
    }
