package com.dalnevio.nutrimaxstolite;

import android.support.v7.app.AppCompatActivity;

public class Laporan_SSL_Activity extends AppCompatActivity {
}
