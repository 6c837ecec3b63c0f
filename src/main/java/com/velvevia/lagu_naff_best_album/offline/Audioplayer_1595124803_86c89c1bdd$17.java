package com.velvevia.lagu_naff_best_album.offline;

/**
 * Fills the activity's info fields from the fetched details, then swaps the progress dialog for
 * the info dialog.
 */
final class Audioplayer_1595124803_86c89c1bdd$17
implements DetailsCallback {
        final Audioplayer_1595124803_86c89c1bdd this$0;
        final AudioItem val$audioItem;

        Audioplayer_1595124803_86c89c1bdd$17(Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem) {
            this.this$0 = activity;
            this.val$audioItem = audioItem;
        }

        @Override
        public final void onDetails(TrackDetails details) {
            this.this$0.removeDialog(3);
            Audioplayer_1595124803_86c89c1bdd.access$5300(this.this$0);
            this.this$0.infoTitle = this.val$audioItem.title;
            // Null details leave artist, album and year blank, while title and URL still come from
            // the item.
            if(details != null) {
                this.this$0.infoArtist = details.artist;
                this.this$0.infoAlbum = details.album;
                this.this$0.infoYear = details.year;
            } else {
                this.this$0.infoArtist = "";
                this.this$0.infoAlbum = "";
                this.this$0.infoYear = "";
            }

            this.this$0.infoComment = "";
            this.this$0.infoUrl = this.val$audioItem.url;
            Audioplayer_1595124803_86c89c1bdd.access$5100(this.this$0);
            this.this$0.trackInfoShown = true;
            Audioplayer_1595124803_86c89c1bdd.access$5500(this.this$0);
            // The info fields must be set before this so the dialog shows this track's data.
            this.this$0.showDialog(2);
        }
    }
