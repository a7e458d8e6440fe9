/*
 * Lets the user pick an area office from a dropdown filled from the local gudang_area table, then
 * saves the matching warehouse values to the user record on the server. onCreate starts isiGudang,
 * which downloads active rows into the table and refills the dropdown on success; it also fills
 * the dropdown from whatever rows the table already holds. The save button runs cariDataSTO, which
 * copies the matching row into the session. updateCabang then sends those session values and opens
 * InputPembelianPribadiAcitvity.
 */
package com.dalnevio.nutrimaxstolite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.dalnevio.nutrimaxstolite.moduleumum.Session;
import com.dalnevio.nutrimaxstolite.moduleumum.datalocal;
import com.dalnevio.nutrimaxstolite.moduleumum.dataserver;

import java.util.HashMap;
import java.util.Map;

public class GudangAreaActivity extends AppCompatActivity {

  public static final String      sLocalDatabase  = "marketing";
  public static final String      sLocalTable   	= "gudang_area";
  /**
   * areaoffice is both the dropdown text and the lookup key in cariDataSTO.
   */
  public        final String[]    TABLE_COLUMN   	= {"_id", "areaoffice", "kodegudang", "namagudang", "singkatankabupaten"};

  private Session      session;
  /**
   * Assigned in onCreate and read again by the success callback in isiGudang.
   */
  private datalocal    dataLocal;
  private Cursor       cursor;


  private AutoCompleteTextView  autotext_gudang;

  /**
   * Prosedur untuk pindah activity
   * Prameter: context, clsss
   * */
  private void goTo(Context context, Class cls, Boolean finish){
    Intent i = new Intent(context, cls);
    startActivity(i);
    // Passing true also closes this activity, so Back skips it.
    if(finish == true) finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inputpembelianpribadi);

    //mengecek session
    session = new Session(getApplicationContext());
    // Both checks start LoginActivity, and onCreate continues after either one.
    if (session.get("email")==null){ goTo(GudangAreaActivity.this, LoginActivity.class, true);}
    if (session.get("nik") == null) {
      startActivity(new Intent(GudangAreaActivity.this, LoginActivity.class));
    }
    // The download starts before the local read below, which only sees rows already stored.
    isiGudang();
    // Get semua data area office untuk autotext dropdown gudang
    dataLocal = new datalocal(getApplicationContext(), sLocalDatabase);
    // Reads the areaoffice value of the table's rows as dropdown entries; the length check below
    // handles an empty table.
    String[] DDAreaOffice = dataLocal.DB2String("areaoffice ", sLocalTable, "");
    Log.e("JUMLAH", "" + DDAreaOffice.length );
    // AutoCompleteTextView treats a threshold below 1 as 1, so the threshold of 0 set next behaves
    // like 1.
    autotext_gudang = (AutoCompleteTextView) findViewById(R.id.autotext_gudang);
    // set threshold
    autotext_gudang.setThreshold(0);
    if (DDAreaOffice.length == 0) {
      // the download started by isiGudang fills the dropdown when it returns
      Toast.makeText(getApplicationContext(), "Data gudang kosong", Toast.LENGTH_LONG).show();
    } else {
      // select_dialog_item is a platform layout with a single text view for each entry.
      ArrayAdapter<String> adapter_gudang_area = new ArrayAdapter<String>(GudangAreaActivity.this, android.R.layout.select_dialog_item, DDAreaOffice);
      //set adapter
      autotext_gudang.setAdapter(adapter_gudang_area);
    }
    Button btn_save = (Button) findViewById(R.id.btn_save);

    //************ BTN ACTION ************//
    //aksi simpan cabang
    btn_save.setOnClickListener(new View.OnClickListener() {
      // The typed text must equal an areaoffice value exactly, or nothing is saved.
      public void onClick(View v) {
          //save cabang dan update cabang di root object, hanya untuk area yang ada
          if (cariDataSTO()) {
            updateCabang();
          } else {
            Toast.makeText(GudangAreaActivity.this, "Mohon pilih area gudang", Toast.LENGTH_SHORT).show();
          }
      }
    });
  }

  //prosedur yang mengurus mengenai sync dari server
  public void isiGudang(){
    dataserver ds  = new dataserver();
    Map<String, String> params = new HashMap<String, String>();
    params.put("scollections", "gudangareaheader");
    // The projection keeps exactly the five fields in TABLE_COLUMN, and the filter asks for rows
    // with aktifYN true.
    params.put("sprojections", "{\"_id\":1,\"kodegudang\":1,\"namagudang\":1, \"singkatankabupaten\":1, \"areaoffice\":1}");
    params.put("slimit", "0");
    params.put("sfilter","{\"aktifYN\":true}");
    ds.syncNEWLocal(getApplicationContext(), "https://bountiful.company.example/getDataGeneral", params, sLocalDatabase, sLocalTable, TABLE_COLUMN, new dataserver.Callback_dataserver() {
      @Override
      public void onSuccess(Boolean state) {
        Log.e("TEST","BERHASIL", null);
        // the dropdown lists the areas just downloaded
        if (state) autotext_gudang.setAdapter(new ArrayAdapter<String>(GudangAreaActivity.this, android.R.layout.select_dialog_item, dataLocal.DB2String("areaoffice ", sLocalTable, "")));
      }

      @Override
      public void onError() {
        // On failure the dropdown keeps whatever onCreate loaded from the local table.
        Toast.makeText(getApplicationContext(), "Error get jenis pembelian", Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Finds the first gudang_area row whose areaoffice equals the typed text, with quotes doubled.
   * It copies that row's kodegudang, namagudang and singkatankabupaten into the session keys that
   * updateCabang reads, and returns false when no row matches.
   */
  private boolean cariDataSTO() {
    Data_StockOpnameActivity sto = new Data_StockOpnameActivity();
    datalocal dataLocal = new datalocal(getApplicationContext(), sLocalDatabase);
    cursor    = dataLocal.select_ori("Select kodegudang, namagudang, singkatankabupaten " +
                                      " From " + sLocalTable +
                                      " where areaoffice = '"+ String.valueOf(autotext_gudang.getText()).replace("'", "''") +"' "+
                                      " LIMIT 1" );
    if (cursor.moveToFirst()) {
                session.set("kodecabang_karyawan", cursor.getString(cursor.getColumnIndex("kodegudang")));
                session.set("namacabang_karyawan", cursor.getString(cursor.getColumnIndex("namagudang")));
                session.set("kodekota_karyawan", cursor.getString(cursor.getColumnIndex("singkatankabupaten")));
                return true;
  }
    return false;
  }

  /**
   * Sends the three session values from cariDataSTO as profile fields of the users record named by
   * the session token. The dialog stays up until the response arrives.
   */
  private void updateCabang(){
    //set progres dialog
    final ProgressDialog ld = ProgressDialog.show(GudangAreaActivity.this, "Saving your data . . .", "Loading. Mohon sabar, aplikasi sedang mengambil data yang Anda perlukan. Pastikan Memory HP Anda mencukupi", true);

    //membuat session
    session = new Session(getApplicationContext());
    dataserver ds  = new dataserver();
    Map<String, String> params = new HashMap<String, String>();
    // Values are inserted by concatenation, so kodecabang G01 becomes "profile.kodecabang": "G01".
    String strJSON = "{\n" +
                     "    \"profile.kodecabang\": \""+ session.get("kodecabang_karyawan") +"\",\n" +
                     "    \"profile.namacabang\": \""+ session.get("namacabang_karyawan") +"\",\n" +
                     "    \"profile.kodekota\": \""+ session.get("kodekota_karyawan") +"\"\n" +
                     "  }";
    params.put("sCollections", "users");
    params.put("sUpdate", strJSON);
    // session.get("token") is dereferenced, so a token must be present before saving.
    params.put("sID", session.get("token").toString());
    params.put("sAction", "");

    ds.newDataAPIGO(getApplicationContext(), "https://bountiful.company.example/UpdateDataGeneral", params, new dataserver.Callback_dataserverAPIGO() {
      @Override
      public void onSuccess(Boolean state) {
        // Success closes the dialog with hide, while the error path uses dismiss.
        ld.hide();
        if (!state) {
          Toast.makeText(GudangAreaActivity.this, "Save data GAGAL", Toast.LENGTH_LONG).show();
          return;
        }
        // Only a true state reaches this line, which opens the next screen and closes this one.
        goTo(GudangAreaActivity.this, InputPembelianPribadiAcitvity.class, true);
      }
      @Override
      public void onError(String error) {
        ld.dismiss();
        Toast.makeText(GudangAreaActivity.this, "Save data GAGAL : "+ error, Toast.LENGTH_LONG).show();
      }
    });
  }
}
