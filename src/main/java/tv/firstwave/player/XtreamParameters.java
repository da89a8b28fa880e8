/*
 * Runs a settings-drawer page for editing Xtream Codes sign-in details and library options (output
 * format, TV channels, VOD), and shows the provider's expiry and connection limit. The constructor
 * takes a snapshot of the live account, and each UI callback and background result checks
 * current() against that snapshot and a request token, so work from an old account, a closed page
 * or a cancel is dropped. Edits go into draft fields. apply checks them against the provider's
 * player API off the UI thread and passes them to the activity only once the provider accepts
 * them. Provider JSON goes through sanitize before it is stored or shown.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class XtreamParameters {

    static final String PAGE = "Xtream Codes parameters";
    /**
     * returnPage becomes the drawer's parentPage on each render. The one-argument constructor sets
     * it to the playlist page.
     */
    final SettingsDrawer drawer; final MainActivity activity; final Runnable returnPage;
    /**
     * Snapshot of the account identity when the page was built. sameAccount compares it with the
     * activity's live values.
     */
    final String host,user,password,playlist,profile,managedAddress;
    final int generation; final boolean managedOnly;
    /**
     * Options as they were on entry. changed() compares the drafts against these.
     */
    final XtreamOptions.State original;
    /**
     * An empty draftPassword means "keep the current password", not "use an empty password".
     * format holds "ts" or "m3u8". A non-empty feedback is shown as a note under the apply button.
     */
    String draftUser,draftPassword="",format,feedback="";
    /**
     * request is bumped by each fetch, apply and cancel. A background result is applied only if
     * its captured token still equals request, so only the newest request can update the page.
     */
    boolean includeTv,vod,opened,busy,canceled; int request;
    /**
     * info always holds sanitized account data. inputDialog and inputField are kept so cancel can
     * wipe and close an open editor.
     */
    JSONObject info; AlertDialog inputDialog; EditText inputField;
    XtreamParameters(SettingsDrawer drawer,Runnable returnPage){this.drawer=drawer;activity=drawer.a;this.returnPage=returnPage;host=activity.host;user=activity.username;password=activity.password;playlist=activity.activePlaylistId;profile=activity.profiles.active;generation=activity.generation;managedOnly=activity.managedOnly();managedAddress=activity.config.optString("serverUrl");original=XtreamOptions.read(activity);draftUser=user;format=original.format;includeTv=original.tv;vod=original.vod;info=sanitize(activity.xtreamAccountInfo);}
    XtreamParameters(SettingsDrawer drawer){this(drawer,drawer::playlist);}
    /**
     * After cancel the page never redraws. The provider info is fetched only on the first show,
     * not on every redraw.
     */
    void show(){if(canceled)return;render();if(!opened){opened=true;refreshInfo();}}
    /**
     * Fails once any part of the snapshotted identity differs from the live activity. The server
     * URL is compared only when there is no active playlist id. It also fails in demo or M3U mode
     * and when app access is denied.
     */
    boolean sameAccount(){return!canceled&&activity.alive&&activity.generation==generation&&host.equals(activity.host)&&user.equals(activity.username)&&password.equals(activity.password)&&playlist.equals(activity.activePlaylistId)&&profile.equals(activity.profiles.active)&&managedOnly==activity.managedOnly()&&(!playlist.isEmpty()||managedAddress.equals(activity.config.optString("serverUrl")))&&!activity.demo&&!activity.isM3u()&&(activity.appAccess==null||activity.appAccess.allowed());}
    /**
     * cancel invalidates any in-flight token by bumping request, clears the typed password, and
     * dismisses an open dialog so no later callback can write drafts.
     */
    boolean current(){return sameAccount()&&!drawer.closing&&drawer.isShowing()&&PAGE.equals(drawer.page);} void cancel(){canceled=true;request++;busy=false;draftPassword="";if(inputField!=null){inputField.setText("");inputField=null;}if(inputDialog!=null){inputDialog.dismiss();inputDialog=null;}}
    /**
     * A password draft counts as a change only when it is non-empty and differs from the current
     * password.
     */
    boolean changed(){return!draftUser.equals(user)||(!draftPassword.isEmpty()&&!draftPassword.equals(password))||!format.equals(original.format)||includeTv!=original.tv||vod!=original.vod;}
    String proposedPassword(){return draftPassword.isEmpty()?password:draftPassword;}
    XtreamOptions.State options(){return new XtreamOptions.State(format,includeTv,vod);}
    /**
     * The apply button is taken as the body's last child right after drawer.action adds it. It
     * stays disabled until a draft differs from the original. While busy, every Button and Switch
     * after the first body child is disabled. readOnly rows shrink the value line to 83% and
     * remember the focused label per page, except while focus is being restored. They scroll into
     * view after layout.
     */
    void render(){drawer.title(PAGE);drawer.parentPage=returnPage;drawer.setting("Username",draftUser,()->edit(false));drawer.setting("Password",draftPassword.isEmpty()?"••••••••":"•••••••• · Changed",()->edit(true));drawer.setting("Output format",format.equals("ts")?"MPEG-TS":"HLS",this::chooseFormat);toggle("Include TV channels",includeTv,on->{includeTv=on;feedback="";render();});toggle("Include VOD",vod,on->{vod=on;feedback="";render();});drawer.action(busy?"Checking account…":"Apply changes",this::apply);Button apply=(Button)drawer.body.getChildAt(drawer.body.getChildCount()-1);apply.setEnabled(!busy&&changed());apply.setAlpha(apply.isEnabled()?1f:.5f);if(!feedback.isEmpty())drawer.note(feedback);drawer.section("Provider account");readOnly("Expiration date",expiryLabel(info));readOnly("Max connections",connectionLabel(info));if(busy)for(int i=1;i<drawer.body.getChildCount();i++){View v=drawer.body.getChildAt(i);if(v instanceof Button||v instanceof Switch)v.setEnabled(false);}drawer.focus();}interface ToggleChange{void change(boolean on);}void readOnly(String label,String value){TextView row=new TextView(activity);SpannableString text=new SpannableString(label+"\n"+value);text.setSpan(new RelativeSizeSpan(.83f),label.length()+1,text.length(),android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);row.setText(text);row.setContentDescription(label+", "+value);row.setFocusable(true);row.setFocusableInTouchMode(true);row.setClickable(false);row.setLongClickable(false);row.setIncludeFontPadding(false);drawer.textStyle(row,18,-1511955);row.setLineSpacing(drawer.scale(3),1f);row.setPadding(drawer.scale(16),drawer.scale(13),drawer.scale(14),drawer.scale(13));row.setMinimumHeight(drawer.scale(58));row.setBackground(drawer.tile(drawer.ROW));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.bottomMargin=drawer.scale(6);row.setLayoutParams(params);drawer.rowKeys.put(row,label);row.setOnFocusChangeListener((view,focused)->{row.setBackground(drawer.tile(focused?drawer.tint:drawer.ROW));row.setTextColor(focused?-15722725:-1511955);if(focused){if(!drawer.restoringFocus)drawer.focusedRows.put(PAGE,label);row.post(()->{if(row.hasFocus())row.requestRectangleOnScreen(new Rect(0,0,row.getWidth(),row.getHeight()),false);});}});drawer.body.addView(row);}void toggle(String label,boolean value,ToggleChange change){Switch toggle=new Switch(activity);toggle.setText(label);toggle.setChecked(value);drawer.styleToggle(toggle);toggle.setOnCheckedChangeListener((button,on)->{if(!busy&&current())change.change(on);});drawer.body.addView(toggle);}
    /**
     * The field is kept out of saved instance state and personalized keyboard learning, and the
     * password dialog is marked secure. The Done listener is attached in onShow to replace the
     * default handler, so invalid input keeps the dialog open. Usernames are trimmed and must not
     * be empty. A password may be left empty, which keeps the current one. Either value over 512
     * characters is rejected. On dismiss, the shared references are cleared only if they still
     * point at this dialog.
     */
    void edit(boolean secret){if(busy||!current())return;EditText input=new EditText(activity);inputField=input;input.setSingleLine();input.setSaveEnabled(false);input.setFreezesText(false);input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);input.setInputType(secret?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);input.setContentDescription(secret?"New provider password":"Provider username");if(secret){input.setTransformationMethod(PasswordTransformationMethod.getInstance());input.setHint("Leave blank to keep current password");}else{input.setText(draftUser);input.setSelection(input.length());}LinearLayout box=activity.column();box.setPadding(activity.dp(24),activity.dp(8),activity.dp(24),activity.dp(8));box.addView(input);AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(secret?"Password":"Username").setView(box).setNegativeButton("Cancel",(d,w)->input.setText("")).setPositiveButton("Done",null).create();inputDialog=dialog;if(secret)dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);dialog.setOnShowListener(value->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{if(!current()){dialog.dismiss();return;}String typed=input.getText().toString();if(!secret)typed=typed.trim();if(typed.length()>512||(!secret&&typed.isEmpty())){input.setError(secret?"Use no more than 512 characters":"Enter a username of up to 512 characters");return;}if(secret)draftPassword=typed;else draftUser=typed;feedback="";input.setText("");dialog.dismiss();render();}));dialog.setOnDismissListener(value->{input.setText("");if(inputField==input)inputField=null;if(inputDialog==dialog)inputDialog=null;});dialog.show();}
    /**
     * Index 0 maps to "ts" and index 1 to "m3u8". Any format other than "ts" preselects HLS.
     */
    void chooseFormat(){if(busy||!current())return;AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Output format").setSingleChoiceItems(new String[]{"MPEG-TS","HLS"},format.equals("ts")?0:1,(d,which)->{if(!current())return;format=which==0?"ts":"m3u8";feedback="";d.dismiss();render();}).setNegativeButton("Cancel",null).create();inputDialog=dialog;dialog.setOnDismissListener(value->{if(inputDialog==dialog)inputDialog=null;});dialog.show();}
    /**
     * Fetches with the saved credentials, not the drafts. The result is discarded unless the token
     * is still newest, the page is current and the provider accepts the account. Any failure is
     * silently ignored, leaving the cached info on screen.
     */
    void refreshInfo(){if(!current())return;int token=++request;activity.async(()->{try{String raw=activity.get(address(host,user,password));JSONObject root=new JSONObject(raw),account=sanitize(root.optJSONObject("user_info"));activity.ui(()->{if(token!=request||!current()||!accepted(root,System.currentTimeMillis()))return;info=account;activity.xtreamAccountInfo=account;render();});}catch(Exception unavailable){}});}
    /**
     * The targets are captured before the request, so edits made while it runs do not change what
     * is applied. The format is checked only when TV is included. Example: TV on with "m3u8" and
     * an allowed list of ["ts"] is approved but not verified. The new info is then shown and the
     * account stays unchanged. Only a successful applyXtreamAccount clears the password draft and
     * closes the drawer.
     */
    void apply(){if(busy||!current()||!changed())return;if(!includeTv&&!vod){feedback="Include TV channels or VOD to keep a library available.";render();return;}if(draftUser.isEmpty()||draftUser.length()>512||proposedPassword().isEmpty()||proposedPassword().length()>512){feedback="Enter a username and password.";render();return;}String targetUser=draftUser,targetPassword=proposedPassword();XtreamOptions.State targetOptions=options();int token=++request;busy=true;feedback="";render();activity.async(()->{try{String raw=activity.get(address(host,targetUser,targetPassword));JSONObject root=new JSONObject(raw),account=sanitize(root.optJSONObject("user_info"));boolean approved=accepted(root,System.currentTimeMillis()),verified=approved&&(!targetOptions.tv||supports(account,targetOptions.format));activity.ui(()->{if(token!=request||!current())return;busy=false;if(!approved){feedback="Sign-in failed. Check your account details or subscription. Your current account is unchanged.";render();return;}if(!verified){info=account;feedback="Your provider does not offer this output format. Choose another format.";render();return;}try{activity.applyXtreamAccount(targetUser,targetPassword,targetOptions,account);draftPassword="";drawer.dismiss();Toast.makeText(activity,"Xtream Codes changes applied",Toast.LENGTH_SHORT).show();}catch(Exception couldNotSave){feedback="Changes could not be saved securely. Your current session is still active. Try again.";render();}});}catch(Exception unavailable){activity.ui(()->{if(token!=request||!current())return;busy=false;feedback="Could not connect to your provider. Your current account is unchanged. Try again.";render();});}});}
    // Expiry is in Unix seconds; zero or a non-numeric value means no expiry.
    static boolean accepted(JSONObject root,long nowMillis){JSONObject user=root.optJSONObject("user_info");if(user==null||user.optInt("auth")!=1||!"Active".equalsIgnoreCase(user.optString("status","Active")))return false;String raw=user.optString("exp_date","");try{long expiry=Long.parseLong(raw);return expiry<=0||expiry>nowMillis/1000;}catch(NumberFormatException unlimited){return true;}}
    // Keeps only validated expiry, connection limit and known output formats from the provider's account data.
    static JSONObject sanitize(JSONObject source){JSONObject value=new JSONObject();if(source==null)return value;try{if(source.has("exp_date")){if(source.isNull("exp_date"))value.put("exp_date",JSONObject.NULL);else{String raw=source.optString("exp_date","");if(raw.matches("[0-9]{1,12}"))value.put("exp_date",raw);}}if(source.has("max_connections")){String raw=source.optString("max_connections","");if(raw.matches("[0-9]{1,9}"))value.put("max_connections",Integer.parseInt(raw));}JSONArray formats=source.optJSONArray("allowed_output_formats");if(formats!=null&&formats.length()>0){JSONArray safe=new JSONArray();Set<String> seen=new HashSet<>();for(int i=0;i<formats.length();i++){String item=formats.optString(i).toLowerCase(Locale.ROOT);if((item.equals("ts")||item.equals("m3u8"))&&seen.add(item))safe.put(item);}value.put("allowed_output_formats",safe);}}catch(JSONException invalid){}return value;}
    /**
     * Only delegates to sanitize, so both give the same output.
     */
    static JSONObject sanitizeInfo(JSONObject source){return sanitize(source);}
    /**
     * A missing list means no restriction. A list that sanitize emptied, for example from
     * ["rtmp"], rejects every format.
     */
    static boolean supports(JSONObject account,String format){JSONArray formats=account.optJSONArray("allowed_output_formats");if(formats==null)return true;for(int i=0;i<formats.length();i++)if(format.equals(formats.optString(i)))return true;return false;}
    /**
     * An explicit null, "0" or a negative value reads as "No expiry supplied". A parse failure or
     * multiplyExact overflow falls back to "Not provided". The date uses the default locale's
     * medium style.
     */
    static String expiryLabel(JSONObject account){if(!account.has("exp_date"))return "Not provided";if(account.isNull("exp_date"))return "No expiry supplied";try{long value=Long.parseLong(account.getString("exp_date"));return value<=0?"No expiry supplied":DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Math.multiplyExact(value,1000)));}catch(Exception invalid){return "Not provided";}}
    /**
     * optInt falls back to -1, so zero or an unreadable value shows "No limit supplied". Example:
     * 2 shows "2".
     */
    static String connectionLabel(JSONObject account){if(!account.has("max_connections"))return "Not provided";int value=account.optInt("max_connections",-1);return value>0?Integer.toString(value):"No limit supplied";}
    /**
     * URLEncoder turns spaces into "+", which is then rewritten to "%20". A literal "+" is already
     * "%2B", so it is not changed. Example: "a b+c" becomes "a%20b%2Bc". The host is joined
     * unencoded.
     */
    static String address(String host,String user,String password)throws UnsupportedEncodingException{return host+"/player_api.php?username="+URLEncoder.encode(user,"UTF-8").replace("+","%20")+"&password="+URLEncoder.encode(password,"UTF-8").replace("+","%20");}
}
