package com.velvevia.lagu_naff_best_album.offline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1595124803_86c89c1bdd$19
implements Runnable {
        final Audioplayer_1595124803_86c89c1bdd this$0;

        Audioplayer_1595124803_86c89c1bdd$19(Audioplayer_1595124803_86c89c1bdd activity) {
            this.this$0 = activity;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
