/*
 * Points the inherited stock detail screen at a different outlet by rewriting the session keys
 * kodeoutlet and namaoutlet. When no detail rows are stored, it downloads them once and redraws
 * through the inherited tampilkandata after the download lands.
 */
package com.dalnevio.nutrimaxstolite;

import android.os.Bundle;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Each product's stock against its SSL for the outlet picked in OutletActivity: the stock-control
 * detail screen pointed at session "kodeOUTLETS". The detail rows are downloaded first when the
 * local table has none.
 */
public class Laporan_SSL_Activity extends Laporan_Stock_DetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Session session = new Session(getApplicationContext());
        // This runs before super.onCreate so the parent sees the picked outlet. The keys are
        // stored preferences, so they keep this outlet after the screen closes.
        session.set("kodeoutlet", session.get("kodeOUTLETS"));
        session.set("namaoutlet", session.get("namaOUTLETS"));
        super.onCreate(savedInstanceState);

        // Only an empty result starts a download; once any row is stored, no request is made here.
        if (new datalocal(this, "marketing").DB2String("kodeoutlet", Laporan_Stock_Activity.sLocalTable_detail, "").length == 0) {
            new dataserver().syncLocal(this, Laporan_Stock_Activity.sURL_detail, new HashMap<String, String>(), "marketing",
                    Laporan_Stock_Activity.sLocalTable_detail, Laporan_Stock_Activity.TABLE_COLUMN_detail, new dataserver.Callback_dataserver() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // tampilkandata declares ParseException; here the exception is only
                            // printed.
                            try {
                                tampilkandata();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
    }
}
