/*
 * Runs a single screen that takes a phone number and an activation serial, shows a ticking clock,
 * and sends buy or recommend requests to a server over a plain TCP socket. On start it schedules
 * the clock refresh, loads button labels and per-button request codes from a UTF-16 text file into
 * codeHash, and downloads a background image on a separate thread. Each request button reads its
 * input on the UI thread, then an AsyncTask builds a one-line message, sends it through SendData,
 * and hands the server's reply to openBrowser as the page to open. The phone number and the
 * accepted serial persist in two SharedPreferences files and are restored into the fields in
 * onCreate.
 */
package com.alrovio.test3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class MainActivity extends Activity {

    //==============================================================================================
    // Constants
    //==============================================================================================
    private static final String TAG = "MainActivity";

    /**
     * Host name that getIPfromAddress resolves before each socket connection; if the lookup fails,
     * the name itself is passed to Socket.
     */
    private static final String ADDRESS = "www.shop.example";
    private static final int PORT = 23;
    /**
     * Used both as the socket receive buffer size and as the most characters SendData reads from a
     * reply, so longer replies are cut at 512 chars.
     */
    private static final int BUFFER_SIZE = 512;
    private static final String IMAGE_URL = "http://www.shop.example/showall.jpg";
    /**
     * Read as UTF-16 text with one "label,code" line per buy button by RetrieveBuyTypeTask.
     */
    private static final String BUYTYPE_URL = "http://www.shop.example/appbtn.txt";
    private static final String SITE_URL = "https://www.shop.example";
    private static final String RUNNING_URL = "https://www.shop.example/runing.htm";

    //==============================================================================================
    // Members
    //==============================================================================================
    private ProgressDialog dialog = null;
    /**
     * Created with the activity on the main thread, so the clock runnables it posts run on the UI
     * thread until onDestroy clears them.
     */
    private Handler handler = new Handler();
    /**
     * Maps a buy button's resource id, as a decimal string, to the prefix code that starts its
     * request line. It is written on the UI thread and read by BuySendData on a worker thread;
     * Hashtable's methods are synchronized.
     */
    private Hashtable<String, String> codeHash = new Hashtable<>();
    /**
     * Resource ids of the three buy buttons, in the order that rows of the server file are applied
     * to them.
     */
    private int[] buttonIds = new int[3];

    //==============================================================================================
    // UI
    //==============================================================================================
    EditText phone_edit;
    EditText serial_num_edit;

    //==============================================================================================
    // Lifecycle Methods
    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startUpdateTime();
        phone_edit = findViewById(R.id.input);
        serial_num_edit = (EditText) findViewById(R.id.serial_num_input);

        // Filled before RetrieveBuyTypeTask starts, because its onPostExecute and setAutoTextSize
        // index this array.
        buttonIds[0] = R.id.BuyButton1;
        buttonIds[1] = R.id.BuyButton2;
        buttonIds[2] = R.id.BuyButton3;

        // Default codes per button; rows from the server file overwrite them, so these stay only
        // when the download fails or a row is malformed.
        codeHash.put(String.valueOf(R.id.BuyButton1), ">!");
        codeHash.put(String.valueOf(buttonIds[1]), ">@");
        codeHash.put(String.valueOf(buttonIds[2]), ">#");

        // 開啟抓取按鈕資料執行緒
        new MainActivity.RetrieveBuyTypeTask().execute();

        View main_layout = findViewById(R.id.main_layout);
        new Thread(() -> {  // 背景圖片在背景執行緒下載，不卡住畫面
            // getBackgroundImage returns null when the download or decode fails; the drawable is
            // still built and set.
            Bitmap bitmap = getBackgroundImage();
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            runOnUiThread(() -> main_layout.setBackground(drawable));
        }).start();

        // Restores the last number saved by getPhoneNumber; an empty stored value leaves the field
        // as laid out.
        String inputPhone = getInputNumber();
        if (phone_edit != null && !TextUtils.isEmpty(inputPhone))
            phone_edit.setText(inputPhone);

        // Restores the serial stored by saveSerialNumber, which stores only serials that passed
        // checkSerialNumber.
        String inputSerialNumber = getInputSerialNumber();
        if (serial_num_edit != null && !TextUtils.isEmpty(inputSerialNumber))
            serial_num_edit.setText(inputSerialNumber);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null); // 停止更新時間
        super.onDestroy();
    }

    //==============================================================================================
    //Button OnClick Methods
    //==============================================================================================
    public void onButtonSave(View v) {
        try{
            // saveSerialNumber throws with a user message for empty or rejected input, and its
            // helpers throw IllegalArgumentException for a bad character in positions two to six
            // or a serial over six chars that passes the checksum; each case lands in the catch
            // below.
            saveSerialNumber();
            Toast.makeText(MainActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
        }
        catch (Exception exp) {
            serial_num_edit.setText(""); // 開通序號錯誤，清除之前的序號
            Toast.makeText(MainActivity.this, exp.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onButtonMain(View v){
        openBrowser(SITE_URL);
    }

    public void onButtonRecommend(View v){
        try {
            // getPhoneNumber throws when the field is empty and saves a non-empty number; the
            // serial falls back to 000000, is not validated here, and its checksum goes as the
            // third task parameter.
            String inputNumber = getPhoneNumber();
            String imeiNo = getSerialNumber();
            int ime_sum = getImeSum(imeiNo);
            MainActivity.RecommendSendData task_recommend = new MainActivity.RecommendSendData();
            task_recommend.execute(inputNumber,imeiNo,String.valueOf(ime_sum));
        }
        catch (Exception exp){
            Toast.makeText(MainActivity.this, exp.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onBuyButton1(View v){
        try{
            String inputNumber = getPhoneNumber();
            String imeiNo = getSerialNumber();
            int ime_sum = getImeSum(imeiNo);
            MainActivity.BuySendData task_buy = new MainActivity.BuySendData();
            // The button's resource id string is passed first so BuySendData can look up this
            // button's code in codeHash.
            task_buy.execute(String.valueOf(R.id.BuyButton1), inputNumber, imeiNo, String.valueOf(ime_sum));
        }
        catch (Exception exp){
            Toast.makeText(MainActivity.this, exp.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onBuyButton2(View v){
        try {
            String inputNumber = getPhoneNumber();
            String imeiNo = getSerialNumber();
            int ime_sum = getImeSum(imeiNo);
            MainActivity.BuySendData task_buy = new MainActivity.BuySendData();
            // Same flow as onBuyButton1, keyed by the second button's id.
            task_buy.execute(String.valueOf(R.id.BuyButton2), inputNumber, imeiNo, String.valueOf(ime_sum));
        }
        catch (Exception exp){
            Toast.makeText(MainActivity.this, exp.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onBuyButton3(View v){
        try {
            String inputNumber = getPhoneNumber();
            String imeiNo = getSerialNumber();
            int ime_sum = getImeSum(imeiNo);
            MainActivity.BuySendData task_buy = new MainActivity.BuySendData();
            // Same flow as onBuyButton1, keyed by the third button's id.
            task_buy.execute(String.valueOf(R.id.BuyButton3), inputNumber, imeiNo, String.valueOf(ime_sum));
        }
        catch (Exception exp){
            Toast.makeText(MainActivity.this, exp.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onButton3(View v){
        openBrowser(RUNNING_URL);
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================
    private void startUpdateTime(){
        TextView lblTime = findViewById(R.id.time_label);
        if (lblTime != null)
          lblTime.setText( getCurrentDateTime());
        Runnable runnable = ()->{
            startUpdateTime();
        };
        // The runnable calls this method again, so the label refreshes every 500 ms until
        // onDestroy removes the pending callback; a missing label only skips the text update.
        handler.postDelayed(runnable, 500);
    }

    private String getIPfromAddress(){
        String serverIP;
        try {
            // Blocking DNS lookup; it is reached only through SendData inside AsyncTask background
            // work.
            InetAddress server = InetAddress.getByName(ADDRESS);
            serverIP = server.getHostAddress();
        } catch (UnknownHostException e) {
            serverIP = ADDRESS;
            e.printStackTrace();
        }
        return serverIP;
    }

    private String getCurrentDateTime(){
        String result;
        java.sql.Date day = new java.sql.Date(System.currentTimeMillis());
        // Clock text: month/day and 24-hour time with seconds, in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss");
        result = format.format(day);
        return result;
    }

    private String getDateString(){
        String result;
        java.sql.Date day = new java.sql.Date(System.currentTimeMillis());
        // Four-digit-year date placed in every request line sent to the server.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        result = format.format(day);
        return result;
    }

    private void openBrowser(String website){
        if (TextUtils.isEmpty(website)) {   // 伺服器連不上或沒有回應，沒有網址可開
            Toast.makeText(MainActivity.this, "連線失敗，請稍後再試", Toast.LENGTH_LONG).show();
            return;
        }
        String url = website;
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            url = "https://"+url;
        }
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private String SendData(String sendstring) {
        String inputLine = "";
        //客戶端
        try (Socket socket = new Socket(getIPfromAddress(), PORT)) {
            socket.setReceiveBufferSize(BUFFER_SIZE);
            OutputStream out = socket.getOutputStream();
            PrintWriter writer = new PrintWriter(out, true);
            writer.println(sendstring);
            writer.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            char[] buffer = new char[BUFFER_SIZE];
            // Only one read call is made, so the result is whatever arrived first, up to 512
            // chars, and callers open it as a URL.
            int charsRead =reader.read(buffer);
            if (charsRead!=-1) {
                // substring drops the unfilled tail of the buffer, which holds NUL chars past
                // charsRead.
                String partialReceivedMessage = new String(buffer).substring(0,charsRead);
                inputLine += partialReceivedMessage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputLine;
    }

    private Bitmap getBackgroundImage(){
        Bitmap result = null;
        try {
            URL imageUrl = new URL(IMAGE_URL);
            URLConnection conn = imageUrl.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            result = BitmapFactory.decodeStream(bis);
            bis.close();
            return result;
        }
        catch (Exception exp){
            exp.printStackTrace();
        }
        return result;
    }

    private void setAutoTextSize(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ArrayList<Button> list = new ArrayList<>();
        float fontScale = getResources().getConfiguration().fontScale;
        Log.d(TAG, String.format("Window Width:%s", size.x));
        Log.d(TAG, String.format("Font Scale:%s", fontScale));

        if (size.x <1080 && fontScale > 1){
        }
        else if (size.x >= 1080 ){
            if (fontScale > 1 ){
            }
        }
        list.add(findViewById(R.id.Button00));
        list.add(findViewById(R.id.Button01));
        list.add(findViewById(R.id.Button02));
        TextView label = findViewById(R.id.textView1);
        // The three buy buttons are added after the three fixed buttons so all six follow the same
        // padding rule.
        for (int i = 0; i < buttonIds.length; i++){
            Button button = findViewById(buttonIds[i]);
           list.add(button);
        }

        for(Button button:list){
            // Example: a 720 px wide screen with font scale 1.1 gets 2 px top and bottom padding;
            // a 1080 px screen needs a scale above 1.2, so 1.1 leaves its padding unchanged.
            if (size.x < 1080 && fontScale > 1 ){
                button.setPadding(/*left*/0,/*top*/2,/*right*/0,/*bottom*/2);
            }
            else if (size.x >= 1080 ){
                if(fontScale > 1.2){
                   button.setPadding(/*left*/0,/*top*/2,/*right*/0,/*bottom*/2);
                }
            }
        }

    }

    public void setInputNumber(String inputNumber){
        //建立或開啟偏好設定檔
        SharedPreferences shared_pre = getSharedPreferences("phone_number", MODE_PRIVATE);
        // commit writes synchronously on the calling thread, which is the UI thread for every
        // caller here.
        shared_pre.edit().putString("key_phone_number", inputNumber).commit();
    }

    public String getInputNumber(){
        //建立或開啟偏好設定檔
        SharedPreferences shared_pre = getSharedPreferences("phone_number", MODE_PRIVATE);
        // Returns an empty string when nothing was saved yet, which onCreate treats as nothing to
        // restore.
        String key_phone_number = shared_pre.getString("key_phone_number", "");
        return key_phone_number;
    }

    public void setSerialNumber(String serialNumber){
        //建立或開啟偏好設定檔
        SharedPreferences shared_pre = getSharedPreferences("serial_number", MODE_PRIVATE);
        shared_pre.edit().putString("key_serial_number", serialNumber).commit();
    }

    public String getInputSerialNumber(){
        //建立或開啟偏好設定檔
        SharedPreferences shared_pre = getSharedPreferences("serial_number", MODE_PRIVATE);
        String key_serial_number = shared_pre.getString("key_serial_number", "");
        return key_serial_number;
    }

    private int getImeSum(String imei){
        // Worked example: for 000000 ('0' is 48) the loop adds 48*3*(0+1+2+3+4+5)=2160 and
        // subtracts 151*6=906, giving 1103+2160-906=2357; an empty string gives 1103.
        int ime_sum=1103;
        char t_c;
        for(int i=0;i<imei.length();i++){
            t_c=imei.charAt(i);
            // The char widens to its int code, so each character adds code*index*3 and then
            // subtracts 151.
            ime_sum+= (t_c*i*3)-151;
        }
        return ime_sum;
    }

    private void saveSerialNumber() throws Exception {
        String serialNumber = serial_num_edit.getText().toString().trim();

        if (TextUtils.isEmpty(serialNumber)) {  // 檢查序號是否為空
            String strErrorMessage = "請輸入開通序號";
            throw new Exception(strErrorMessage);
        }

        // Length is checked first so the charAt calls in checkSerialNumber cannot run past a
        // shorter string.
        if(serialNumber.length() < 6 || !checkSerialNumber(serialNumber)){
            String strErrorMessage = "開通序號輸入錯誤，請重新輸入";
            throw new Exception(strErrorMessage);

        }

        // 序號不是空白，將之儲存到系統
        setSerialNumber(serialNumber);
    }

    private String getPhoneNumber() throws Exception{
        String inputNumber = phone_edit.getText().toString().trim();
        if (TextUtils.isEmpty(inputNumber)) {  // 檢查是否是空白
            String strErrorMessage = "請輸入電話號碼";
            throw new Exception(strErrorMessage);
        }
        setInputNumber(inputNumber);
        return inputNumber;
    }

    private String getSerialNumber(){
        String inputNumber = serial_num_edit.getText().toString().trim();
        return  TextUtils.isEmpty(inputNumber) ? "000000" : inputNumber;
    }

    private boolean checkSerialNumber(String serialNumber){
        int sum = 0;
        char verifyCode ;
        boolean hasCheck = false;
        // Positions 1 to 5 are summed as base-36 digits, and position 0 must be the base-36 digit
        // of that sum mod 36; for aa0000 the sum is 10, giving 'a', which matches the first char.
        for(int index = 1; index < 6; index++){
            char ch = serialNumber.charAt(index);
            sum+= calculateCharValue(ch);
        }
        verifyCode = convertNumberToChar(sum%36);
        char equipNode = serialNumber.charAt(0);
        if (verifyCode != equipNode)
            return hasCheck;
        // Positions 1 and 2 encode a half-minute count since midnight; the serial passes when the
        // current count equals it or is one more. Example: aa0000 encodes 10*36+0=360, which is
        // 12:00, so it passes from 12:00 through 12:03.
        int t_min = getMinutes2();
        int t_min2 = hhToMinutes2(serialNumber);
        if( (t_min == t_min2 ) || (t_min ==  (t_min2+1) ) )
            hasCheck = true;

        return hasCheck;
    }

    private int getMinutes2(){//取得現在時間值
        Calendar cal = Calendar.getInstance();
        // Integer division gives 0 to 719, one step per two minutes of the day.
        return (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 2;
    }

    //將輸入字串的第2~3字元轉為整數值
    private int hhToMinutes2(String input) {
        // Only an exactly six-char serial gets through; a longer one that passed the checksum
        // throws here.
        if (input.length() != 6) {
            throw new IllegalArgumentException("String must be at least two characters long.");
        }

        char firstChar = input.charAt(1);
        char secondChar = input.charAt(2);

        int firstValue = calculateCharValue(firstChar);
        int secondValue = calculateCharValue(secondChar);

        // Two base-36 digits give 0 to 1295, though only 0 to 719 can match getMinutes2.
        return firstValue * 36 + secondValue;
    }

    /**
     * Uppercase letters, spaces and punctuation throw, which aborts checkSerialNumber and reaches
     * onButtonSave's catch.
     */
    private int calculateCharValue(char ch) {   //將字元轉換到0~35的整數值
        if (ch >= '0' && ch <= '9') {
            return ch - '0'; // Digits 0-9
        } else if (ch >= 'a' && ch <= 'z') {
            return ch - 'a' + 10; // Lowercase letters a-z (26 characters)
        } else {
            throw new IllegalArgumentException("Character must be a digit or a lowercase letter.");
        }
    }

    //將數值轉換至0~9a~z
    private char convertNumberToChar(int input) {
        // sum % 36 from checkSerialNumber falls inside this range, because the summed char values
        // are never negative.
        if (input < 0 || input > 35) {
            throw new IllegalArgumentException("Number must be between 0 and 35.");
        }

        if (input <= 9) {
            return (char) ('0' + input); // Digits 0-9
        } else {
            return (char) ('a' + (input - 10)); // Lowercase letters a-z
        }
    }
    //==============================================================================================
    // Inner and Anonymous Classes
    //==============================================================================================
    private class RetrieveBuyTypeTask extends AsyncTask<Void, Void, StringBuffer>{

        @Override
        protected StringBuffer doInBackground(Void... voids) {
            StringBuffer strBuffer = new StringBuffer();
            try{
                URL url = new URL(BUYTYPE_URL);
                URLConnection conn = url.openConnection();
                conn.connect();
                // Lines are rejoined with \n so onPostExecute can split them again.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_16))) {
                    String str;
                    while ((str = reader.readLine()) != null) {
                        strBuffer.append(str+"\n");
                    }
                    Log.d("test12345",strBuffer.toString());
                }
            }
            catch (Exception exp){
                // On failure the buffer holds whatever was read before the error, possibly
                // nothing.
                exp.printStackTrace();
            }
            return strBuffer;
        }

        @Override
        protected void onPostExecute(StringBuffer result){
            String[] dataSet = result.toString().split("\n");
            // Needs at least three lines and ignores any beyond; a failed download splits into one
            // empty string, so labels and default codes stay as they were.
            if (dataSet != null && dataSet.length >= buttonIds.length){
                for (int i = 0; i < buttonIds.length; i++){
                    String[] row = dataSet[i].split(",");
                    // A row must split into exactly two fields; Basic,>A sets label Basic and code
                    // >A, while any other row leaves that button unchanged.
                    if (row != null && row.length == 2) {
                        Button button = findViewById( buttonIds[i]);
                        button.setText(row[0]);
                        button.setEnabled(true);
                        codeHash.put(String.valueOf(buttonIds[i]), row[1]);
                        Log.d(TAG, String.format("Code Hash => %s = %s", buttonIds[i] , row[1]));
                    }
                }
            }
            // Runs after labels are applied, even when no row was used.
            setAutoTextSize();
        }
    }

    //抓取資料
    private class RecommendSendData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // dialog is shared by both request tasks; each onPreExecute replaces it, and
            // setCancelable(false) stops the back key from dismissing it before the reply.
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String phoneNum = params[0];
            String imeiStr = params[1];
            String imeSumStr = params[2];
            // With serial 000000 this builds >~ yyyy/MM/dd (phone) <2357> "000000", with today's
            // date in place of the pattern.
            String sendstring = ">~ " + getDateString() + " (" + phoneNum + ") <" + imeSumStr + "> \"" + imeiStr + "\"";
            return SendData(sendstring);
        }

        @Override
        protected void onPostExecute(String result) {
            if(dialog != null)
                dialog.dismiss();

            // The raw reply is the page to open; an empty reply shows the connection-failure toast
            // instead.
            openBrowser(result);
        }
    }

    private class BuySendData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String sendstring = "";
            String id = params[0];
            String phoneNum = params[1];
            String imeiStr = params[2];
            String imeSumStr = params[3];
            // With no code for the id, sendstring stays empty and SendData still sends an empty
            // line.
            if (!TextUtils.isEmpty(codeHash.get(id))) {
                String btnCode = codeHash.get(id);
                sendstring = btnCode + " " + getDateString() + " (" + phoneNum + ") <" + imeSumStr + "> \"" + imeiStr + "\"";
            }
            Log.d(TAG, String.format("Send Data:%s", sendstring));
            return SendData(sendstring);
        }

        @Override
        protected void onPostExecute(String result) {
            if(dialog != null) {
                dialog.dismiss();
            }
            // As with recommendations, the reply is opened as a URL or, when empty, reported by
            // toast.
            openBrowser(result);
         }
    }
}
