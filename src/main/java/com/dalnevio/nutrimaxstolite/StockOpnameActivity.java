/*
 * Holds state for a stock-count form: its input views, a session, an endpoint URL, and the column
 * names and types of a resync table. It declares no methods of its own.
 */
package com.dalnevio.nutrimaxstolite;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;

public class StockOpnameActivity extends AppCompatActivity {

    private View mProgressView;

    private EditText          edittext_qtypenerimaan,
            edittext_qtypenjualan,
            edittext_nofaktur;

    private Spinner           autotext_ed_bulan,
            autotext_ed_tahun;

    private View stockopname_form;
    private TextView textStock;
    private TextView text_stock_outletproduct;

    private Session session;

    public String sURL = "https://terminal.company.example/MenaraAPI/stockopname";

    public final String   sLocalTable_Resync      = "outlet_stockopname_Resync";
    /**
     * Fifteen column names for the resync table. TABLE_COLUMN_TYPE_Resync gives one type per name,
     * in the same order.
     */
    public final String[] TABLE_COLUMN_Resync     = {"id",            "statusPenerimaan",     "statusPenjualan",
            "kodeoutlet",     "namaoutlet",           "kodeproduct",
            "namaproduct",    "exdate",               "exdate2",
            "qty",            "totalpendapatan",      "penjualan",
            "penerimaan",     "kodespv",              "namaspv"};

    /**
     * All fifteen entries are VARCHAR, so every value, quantities included, is kept as text.
     */
    public final String[] TABLE_COLUMN_TYPE_Resync = {"VARCHAR",        "VARCHAR",              "VARCHAR",
            "VARCHAR",        "VARCHAR",              "VARCHAR",
            "VARCHAR",        "VARCHAR",              "VARCHAR",
            "VARCHAR",        "VARCHAR",              "VARCHAR",
            "VARCHAR",        "VARCHAR",              "VARCHAR"};
}
