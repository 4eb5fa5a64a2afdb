/*
 * Loads and edits a member's account profile. onCreate builds the form and immediately sends a
 * getAccount request; response() fills the widgets from the reply, and the update button later
 * sends every field as an updateAccount request. Both calls share the jsonRequest field, and
 * response() branches on its "method" entry, so a reply is read against whichever request was
 * built last. Province and city are two linked spinners: picking a province rebuilds the city
 * adapter, and initArea2 carries a server-supplied city across that rebuild.
 */
package com.syvania.android.app.etc;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.ui.SegmentedRadioGroup;
import com.syvania.android.util.Area;
import com.syvania.android.util.TripleDes;
import com.syvania.android.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccountActivity extends NTHTemplateActivity {
    private TextView txtId;
    private EditText txtBirthday;
    private SegmentedRadioGroup radioGender;
    private SegmentedRadioGroup radioMarry;

    private EditText txtRecvName;
    private Spinner province;
    private ArrayAdapter<String> proAdapter;
    private Spinner city;
    private ArrayAdapter<String> cityAdapter;
    private EditText txtRecvAreaDetail;
    private EditText txtRecvPhoneNo;
    private EditText txtRecvZipcode;
    private EditText txtAlipayId;

    private Button btnUpdateAccount;

    /**
     * Codes sent to the server: gender is "M" or "F" and isMarried is "0" or "1". The radio
     * listeners or the getAccount reply set them, and each stays empty until one of those does.
     */
    private String gender = "";
    private String isMarried = "";
    /**
     * Text of the selected province and city spinner items, copied by their selection listeners
     * and sent as recvArea1 and recvArea2.
     */
    private String txtProvince = "";
    private String txtCity = "";
    /**
     * City name from the getAccount reply, held until the province listener has rebuilt
     * cityAdapter so it can be selected in the new list. It is cleared after one use, so later
     * province picks by the user do not jump to it.
     */
    private String initArea2 = "";

    private final Calendar cal = Calendar.getInstance();
    /**
     * Stores the picked date both in cal and in the birth fields, so the next picker opens on it,
     * and shows it as yyyy-MM-dd. monthOfYear is zero-based, so 5 March 1990 arrives as (1990, 2,
     * 5) and is shown as 1990-03-05.
     */
    private final DatePickerDialog.OnDateSetListener dpListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            birthYear = year;
            birthMonth = monthOfYear;
            birthDay = dayOfMonth;
            txtBirthday.setText((new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime()));
        }
    };

    /**
     * Initial picker date before anything is loaded: 1 January 1980, with birthMonth zero-based
     * like Calendar.MONTH.
     */
    private int birthYear = 1980;
    private int birthMonth = 0;
    private int birthDay = 1;

    private Area area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_etc_account);
        setTitle(getString(R.string.etc_account));

        // Created before init(), because init() reads area.getProSet() to fill the province
        // adapter.
        area = new Area(this);

        // init() runs before the request, so every widget field is bound before response() writes
        // into it.
        init();

        try{
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "getAccount");
            jsonRequest.put("memberKey", cfg.getMemberKey());

            request();
        } catch(Exception e){
            e.printStackTrace();
            closeMsg(getString(R.string.error_message));
        }
    }

    private void init(){
        txtId = (TextView)findViewById(R.id.txtNewId);

        txtBirthday = (EditText)findViewById(R.id.txtBirthday);
        txtBirthday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens on the last known birth date: the default, the date parsed from the
                // server, or the previous pick.
                DatePickerDialog dp = new DatePickerDialog(cntxt, dpListener, birthYear, birthMonth, birthDay);
                dp.show();
            }
        });

        radioGender = (SegmentedRadioGroup)findViewById(R.id.radioGender);
        radioGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.genderMale:
                        gender = "M";
                         break;
                    case R.id.genderFemale:
                        gender = "F";
                        break;
                }
            }
        });

        radioMarry = (SegmentedRadioGroup)findViewById(R.id.radioMarry);
        radioMarry.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId){
                switch (checkedId){
                    case R.id.notMarried:
                        isMarried = "0";
                        break;
                    case R.id.married:
                        isMarried = "1";
                        break;
                }
            }
        });

        txtRecvName = (EditText)findViewById(R.id.txtRecvName);

        province = (Spinner)findViewById(R.id.provinces);

        // Positions in this adapter are what the province listener passes to area.getCitSet.
        proAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, area.getProSet());
        proAdapter.setDropDownViewResource(R.layout.spinner_item);
        province.setAdapter(proAdapter);

        province.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                txtProvince = parent.getItemAtPosition(position).toString();

                // A new city adapter is built on every province selection, fetched by the
                // province's position index rather than its name.
                cityAdapter = new ArrayAdapter<String>(cntxt, android.R.layout.simple_spinner_item, area.getCitSet(position));
                cityAdapter.setDropDownViewResource(R.layout.spinner_item);
                city.setAdapter(cityAdapter);

                // Only the first rebuild after a getAccount reply restores the saved city, because
                // initArea2 is emptied right after.
                if (!initArea2.equals("")){
                    city.setSelection(cityAdapter.getPosition(initArea2));
                    initArea2 = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        city = (Spinner)findViewById(R.id.city);
        city.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                txtCity = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtRecvAreaDetail = (EditText)findViewById(R.id.txtRecvAreaDetail);
        txtRecvPhoneNo = (EditText)findViewById(R.id.txtRecvPhoneNo);
        txtRecvZipcode = (EditText)findViewById(R.id.txtRecvZipcode);
        txtAlipayId = (EditText)findViewById(R.id.txtAlipayId);

        btnUpdateAccount = (Button)findViewById(R.id.btnUpdateAccount);
        btnUpdateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Despite the key name, birthYear carries the full yyyy-MM-dd text from
                    // txtBirthday.
                    jsonRequest = util.getDefaultParams();
                    jsonRequest.put("method", "updateAccount");
                    jsonRequest.put("memberKey", cfg.getMemberKey());
                    jsonRequest.put("birthYear", txtBirthday.getText().toString());
                    jsonRequest.put("gender", gender.toString());
                    jsonRequest.put("isMarried", isMarried.toString());
                    jsonRequest.put("recvName", txtRecvName.getText().toString());
                    jsonRequest.put("recvArea1", txtProvince.toString());
                    jsonRequest.put("recvArea2", txtCity.toString());
                    jsonRequest.put("recvAreaDetail", txtRecvAreaDetail.getText().toString());
                    jsonRequest.put("recvPhoneNo", txtRecvPhoneNo.getText().toString());
                    jsonRequest.put("recvZipcode", txtRecvZipcode.getText().toString());
                    jsonRequest.put("alipayId", txtAlipayId.getText().toString());
                } catch(Exception e){
                    e.printStackTrace();
                    closeMsg(getString(R.string.error_message));
                }
                request();
            }
        });
    }

    @Override
    protected void response(){
        super.response();

        // needLogin is checked after super.response(); when it is set, nothing in the reply is
        // read here.
        if (!needLogin){
            try{
                String resultCode = jsonResponse.get("result").toString();

                // The branch is chosen by the method of the last request built, getAccount or
                // updateAccount; a reply to any other method is ignored.
                if (jsonRequest.get("method").toString().equals("getAccount")){
                    if (resultCode.equals("OK")){
                        // The id arrives encrypted and is shown only after TripleDes.decrypt.
                        txtId.setText(TripleDes.decrypt(jsonResponse.getString("id")));
                        
                        txtBirthday.setText(jsonResponse.getString("birthYear"));
                        // A JSON null comes back from getString as the text "null". It is replaced
                        // by 1980-01-01 so the parsing below always has a date.
                        if (txtBirthday.getText().toString().equals("null")){
                            txtBirthday.setText("1980-01-01");
                        }

                        // The fixed offsets assume yyyy-MM-dd. For 1985-07-23, the year is
                        // characters 0-4, giving 1985. The month is characters 5-7, giving 7 minus
                        // 1 = 6 for the zero-based picker. The day is characters 8-10, giving 23.
                        // Text in any other shape throws, and the catch below handles it.
                        birthYear = Integer.parseInt(txtBirthday.getText().toString().substring(0, 4), 10);
                        birthMonth = Integer.parseInt(txtBirthday.getText().toString().substring(5, 7), 10) - 1;
                        birthDay = Integer.parseInt(txtBirthday.getText().toString().substring(8, 10), 10);

                        // Codes other than M or F leave gender and the radio group unchanged.
                        // Checking a button also fires the group listener, which writes the same
                        // code.
                        if (jsonResponse.getString("gender").equals("M")){
                            gender = "M";
                            ((RadioButton)findViewById(R.id.genderMale)).setChecked(true);
                        }
                        if (jsonResponse.getString("gender").equals("F")){
                            gender = "F";
                            ((RadioButton)findViewById(R.id.genderFemale)).setChecked(true);
                        }


                        // Same pattern for the married flag: only "1" or "0" changes the state.
                        if (jsonResponse.getString("isMarried").equals("1")){
                            isMarried = "1";
                            ((RadioButton)findViewById(R.id.married)).setChecked(true);
                        }
                        if (jsonResponse.getString("isMarried").equals("0")  ){
                            isMarried = "0";
                            ((RadioButton)findViewById(R.id.notMarried)).setChecked(true);
                        }

                        txtRecvName.setText(jsonResponse.getString("recvName"));

                        String recvArea1 = jsonResponse.getString("recvArea1");
                        // Saved before the province selection below, so the province listener
                        // finds it when it rebuilds the city list.
                        initArea2 = jsonResponse.getString("recvArea2");

                        // An empty province keeps the spinner's current selection, and initArea2
                        // then waits for the next province event.
                        if (!recvArea1.equals("")){
                            province.setSelection(proAdapter.getPosition(recvArea1));
                        }

                        txtRecvAreaDetail.setText(jsonResponse.getString("recvAreaDetail"));

                        txtRecvPhoneNo.setText(jsonResponse.getString("recvPhoneNo"));
                        txtRecvZipcode.setText(jsonResponse.getString("recvZipcode"));
                        txtAlipayId.setText(jsonResponse.getString("alipayId"));
                    }
                } else if (jsonRequest.get("method").toString().equals("updateAccount")){
                    // On success the server's message goes to closeMsg; on failure it goes to msg.
                    if (resultCode.equals("OK")){
                        closeMsg(jsonResponse.get("message").toString());
                    } else {
                        msg(jsonResponse.get("message").toString());
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
                // Any JSON or parsing error is printed and passed to Utility.sendException rather
                // than shown to the user.
                Utility.sendException(e);
            }
        }
    }
}
