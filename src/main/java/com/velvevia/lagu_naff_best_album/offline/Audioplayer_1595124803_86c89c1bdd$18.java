package com.velvevia.lagu_naff_best_album.offline;

/**
 * Fallback when details are not available: shows the info dialog with only the item's title and
 * URL.
 */
final class Audioplayer_1595124803_86c89c1bdd$18
implements Runnable {
        final Audioplayer_1595124803_86c89c1bdd this$0;
        final AudioItem val$audioItem;

        Audioplayer_1595124803_86c89c1bdd$18(Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem) {
            this.this$0 = activity;
            this.val$audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            Audioplayer_1595124803_86c89c1bdd.access$5300(this.this$0);
            Audioplayer_1595124803_86c89c1bdd.access$5500(this.this$0);
            this.this$0.infoTitle = this.val$audioItem.title;
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
            this.this$0.infoComment = "";
            this.this$0.infoUrl = this.val$audioItem.url;
            Audioplayer_1595124803_86c89c1bdd.access$5100(this.this$0);
            this.this$0.trackInfoShown = true;
            // Same end state as a null result in the details callback.
            this.this$0.showDialog(2);
        }
    }
