/*
 * Shows one pay slip for the period stored in the session and lets the user confirm it to the
 * payroll server. onCreate reads the first matching absenspg_hasil row from the local "marketing"
 * database. It then appends that row's counts and amounts, and every spg_potongan deduction row
 * for the same period, into one HTML string shown in a single TextView. The floating button opens
 * a confirmation dialog only when the session status is exactly "STATUS : KONFIRMASI HRA".
 * Confirming calls syncFromServer, which posts the confirmation and, on a true result, reopens the
 * slip list as a fresh task.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.NetworkUtils;
import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SlipGajiDetailActivity extends AppCompatActivity {

    /**
     * The absenspg_hasil row for the session period; it is kept as a field so onDestroy can close
     * it.
     */
    private Cursor cursor;
    /**
     * Deduction rows for the same period, read only while the slip text is being built.
     */
    private Cursor cursor2;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cursor is null only when onCreate did not reach the query.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slipgaji_detail);
        final Session session = new Session(getApplicationContext());
        datalocal db = new datalocal(getApplicationContext(), "marketing");


        // The period comes from the session and is written into the SQL text. Only the first
        // returned row is used below, so any further rows for the same period are ignored.
        cursor = db.select_ori("Select periode, kodespg, namaspg, namalevelspg, templatespg, target,  kodeleader, namaleader, kodespv, namaspv, um, umhadir, umlembur, ummeeting, uthadir, gaji, proporsional, potong, total, bayar,  jumlahhari, harikerja, kerjaharibesar, meeting, lembur, sakit, off, cuti, status, payrol, final, targetproporsional From absenspg_hasil where periode = '" + session.get("periode") + "'");

        // With no row, the slip stays empty and only a toast is shown, but the floating button
        // below is still wired.
        if (cursor.moveToFirst()) {
            String textHasil = "<B>TEMPLATE : "+cursor.getString(cursor.getColumnIndex("templatespg"))+"<BR>";
            textHasil=textHasil+"LEVEL : "+cursor.getString(cursor.getColumnIndex("namalevelspg"))+"<BR>";
            textHasil=textHasil+"STATUS : "+cursor.getString(cursor.getColumnIndex("status"))+"</B><BR><BR>";

            textHasil=textHasil+"<B>HARI KERJA </B><BR>";
            // Every numeric column must hold integer text, because Long.parseLong throws on null,
            // blank or decimal values. "%,d" adds the default locale's grouping, so 1500000 shows
            // as 1,500,000 in an English locale.
            textHasil=textHasil+"JML HARI : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("jumlahhari"))))+"<BR>";
            textHasil=textHasil+"MASUK KERJA : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("harikerja"))))+"<BR>";
            textHasil=textHasil+"MASUK KERJA HARI BESAR: "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("kerjaharibesar"))))+"<BR>";
            textHasil=textHasil+"MASUK MEETING : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("meeting"))))+"<BR>";
            textHasil=textHasil+"MASUK LEMBUR : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("lembur"))))+"<BR><BR>";

            textHasil=textHasil+"<B>TIDAK MASUK KERJA </B><BR>";
            textHasil=textHasil+"SAKIT : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("sakit"))))+"<BR>";
            textHasil=textHasil+"CUTI : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("cuti"))))+"<BR>";
            textHasil=textHasil+"OFF : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("off"))))+"<BR><BR>";

            textHasil=textHasil+"<B>ITEM GAJI </B><BR>";
            textHasil=textHasil+"UM HADIR : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("umhadir"))))+"<BR>";
            textHasil=textHasil+"UM LEMBUR : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("umlembur"))))+"<BR>";
            textHasil=textHasil+"UM MEETING : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("ummeeting"))))+"<BR>";
            textHasil=textHasil+"UT : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("uthadir"))))+"<BR>";
            textHasil=textHasil+"GAJI : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("gaji"))))+"<BR><BR>";

            textHasil=textHasil+"PROPORSIONAL : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("proporsional"))))+"<BR><BR>";
            textHasil=textHasil+"<i>TOTAL : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("total"))))+"</i><BR>";
            textHasil=textHasil+"<i>Potongan : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("potong"))))+"</i><BR>";
            textHasil=textHasil+"<i>Potongan Payroll : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("payrol"))))+"</i><BR><BR>";

            // Deductions are ordered by code and then by note, so lines with the same code sit
            // together.
            cursor2 = db.select_ori("Select kodepotong, namapotong, jumpotongan, keterangan  From spg_potongan where periode = '" + session.get("periode") + "' Order By kodepotong, keterangan");
            if (cursor2 != null) {
                // This header is appended even when the loop below finds no rows.
                textHasil=textHasil+"DETAIL POTONGAN<BR>";
                // A new cursor starts before its first row, so moveToNext visits every row and
                // returns false once none are left.
                while (cursor2.moveToNext()) {
                    // Html.fromHtml collapses ordinary whitespace, so &nbsp; is what indents each
                    // deduction name and its italic note.
                    textHasil=textHasil+"&nbsp;&nbsp;"+cursor2.getString(cursor2.getColumnIndex("namapotong"))+" : "+String.format("%,d", Long.parseLong(cursor2.getString(cursor2.getColumnIndex("jumpotongan"))))+"<BR>";
                    textHasil=textHasil+"<i>&nbsp;&nbsp;"+cursor2.getString(cursor2.getColumnIndex("keterangan"))+"</i><BR><BR>";
                }
            }

            // bayar is used twice: here in bold, and again as the toolbar title.
            textHasil=textHasil+"<B><B><B>VALUE AKHIR : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("bayar"))))+"</B><BR>";
            // targetproporsional is shown as stored text, without parsing or number grouping, so a
            // decimal value appears as written.
            textHasil=textHasil+"<B><B><B>PENCAPAIAN : "+cursor.getString(cursor.getColumnIndex("targetproporsional")).toString()+"</B><BR>";
            // The amount labelled BAYAR comes from the final column, not from bayar, which is
            // shown as VALUE AKHIR.
            textHasil=textHasil+"<B><B><B>BAYAR : "+String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("final")).toString()))+"</B><BR><BR>";

            textHasil=textHasil+"PENTING ! : <BR>Proporsional Target adalah potongan sebesar pencapaian di bulan terakhir apabila 3 bulan berturut-turut tidak mencapai target.<BR><BR>";
            // The long run of trailing line breaks adds blank lines after the last notice in the
            // rendered text.
            textHasil=textHasil+"Slip gaji ini tidak valid selama status masih INPUT, mohon tunggu sampai KONFIRMASI HRA.<BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR>";

            TextView detail = (TextView) findViewById(R.id.textProductDetail);
            // Html.fromHtml turns the tags into styled spans; the nested B tags render the same as
            // a single one.
            detail.setText(Html.fromHtml(textHasil));

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_product);
            // The toolbar title is the grouped bayar amount, for example 2,750,000.
            toolbar.setTitle(String.format("%,d", Long.parseLong(cursor.getString(cursor.getColumnIndex("bayar")))));

            setTitle("Slip Gaji " + session.get("periode"));

        } else {
            Toast.makeText(getApplicationContext(), "Product not valid, please check again !", Toast.LENGTH_SHORT).show();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session value must match including its "STATUS : " prefix. Any other status
                // falls through to the informational dialog, which says the slip cannot be
                // confirmed yet.
                if (session.get("status").equals("STATUS : KONFIRMASI HRA")) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is BUTTON_POSITIVE for CONFIRM and BUTTON_NEGATIVE for CANCEL,
                            // as the builder below wires both buttons to this listener.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked

                                    final ProgressDialog loading = ProgressDialog.show(SlipGajiDetailActivity.this, "Proses Simpan Konfirmasi", "Loading. Mohon sabar, konfirmasi gaji sedang di proses . . .", true);
                                    // The progress dialog is handed on so syncFromServer can
                                    // dismiss it on whichever outcome occurs.
                                    syncFromServer(loading, view);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    Snackbar.make(view, "Gaji batal di Konfirmasi !", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    break;
                            }
                        }
                    };


                    AlertDialog.Builder builder = new AlertDialog.Builder(SlipGajiDetailActivity.this);
                    builder.setMessage(Html.fromHtml("Apakah Anda yakin, Gaji Anda sudah sesuai ? Apabila sudah, silahkan pencet CONFIRM apabila belum silahkan hubungi Admin terkait. Apabila anda sudah CONFIRM maka Gaji dianggap VALID !")).setPositiveButton("CONFIRM", dialogClickListener)
                            .setNegativeButton("CANCEL", dialogClickListener).show();

                } else {
                    // The listener is empty, so the OK button only closes the dialog, which
                    // AlertDialog buttons do by themselves.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(SlipGajiDetailActivity.this);
                    builder.setMessage(Html.fromHtml("Gaji dengan  " + session.get("status") + " tidak bisa di confirm, mohon tunggu sampai status menjadi KONFIRMASI HRA !")).setPositiveButton("OK", dialogClickListener).show();

                }
            }
        });
    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the started screen
     * does not return here; finish() also ends this instance.
     */
    private void goTo(Context context, Class clas) {
        Intent next = new Intent(context, clas);
        next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }

    /**
     * Expects loading to be showing already. It is dismissed on no network, on any success
     * callback and on error.
     */
    public void syncFromServer(final ProgressDialog loading, final View view) {
        final Session session = new Session(getApplicationContext());
        dataserver dataserver;

        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loading.dismiss();
            Toast.makeText(getApplicationContext(), "Anda tidak terkoneksi dengan internet !", Toast.LENGTH_SHORT).show();

        } else {
            dataserver = new dataserver();
            HashMap<String, String> params = new HashMap<>();
            // The timestamp is a four-digit year, month and day, a space, then 24-hour time with
            // seconds.
            DateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            Date dt = new Date();
            //PAYROLL
            String sURL = "https://payroll.example/setAbsenSPGHasilConfirmSPV?konfirmasispvYN=true&status=KONFIRMASI SPV&konfirmasispvBy=" + session.get("nama") + "&konfirmasispvByID=" + session.get("niplama") + "&konfirmasispvAt=" + df.format(dt) + "&kode=" + session.get("_id");
            // All confirmation values travel in the query string built above: status KONFIRMASI
            // SPV, the user's name and ID from the session, the timestamp and the slip key _id.
            // params stays empty, so the POST carries no form fields.
            dataserver.POSTServer(getApplicationContext(), sURL, params, new dataserver.Callback_dataserver() {
                @Override
                public void onSuccess(Boolean result) {
                    loading.dismiss();
                    // A false result only closes the dialog; the user stays on the slip and sees
                    // no message.
                    if (result) {
                        Snackbar.make(view, "Proses Konfirmasi Gaji berhasil di Proses !", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        // Moving to the list through goTo removes this slip from the back stack.
                        goTo(SlipGajiDetailActivity.this, SlipGajiActivity.class);
                    }
                }

                @Override
                public void onError() {
                    loading.dismiss();
                    // On error the slip stays open, so the user can press the button and confirm
                    // again.
                    Snackbar.make(view, "Konfirmasi Gaji GAGAL !", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
        }
    }
}
