package com.dalnevio.nutrimaxstolite;

import android.support.v7.app.AppCompatActivity;

public class Laporan_Sales_Activity extends AppCompatActivity {
    public String[] TABLE_COLUMN = {"_id", "periode", "target", "penjualan", "insentif"};
}
