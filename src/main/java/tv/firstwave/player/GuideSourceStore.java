/*
 * Keeps a per-account map of guide addresses as one encrypted, base64 JSON preference, cached in
 * memory after the first read. read decrypts lazily. set validates the address, writes a modified
 * copy and replaces the cache only once the commit succeeds. scope derives a distinct key for each
 * account and address pair.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class GuideSourceStore {
    final SharedPreferences prefs; final CredentialStore.Cryptography crypto; JSONObject cached;
    GuideSourceStore(SharedPreferences p,CredentialStore.Cryptography c){prefs=p;crypto=c;}
    synchronized JSONObject read()throws Exception{if(cached==null){String stored=prefs.getString("sources",null);cached=stored==null?new JSONObject():new JSONObject(new String(crypto.decrypt(Base64.decode(stored,Base64.NO_WRAP)),StandardCharsets.UTF_8));}return cached;}
    synchronized String get(String account)throws Exception{return read().optString(account,"");}
    /**
     * An empty address deletes the account's entry; a failed commit throws and leaves cached
     * unchanged.
     */
    synchronized void set(String account,String url)throws Exception{if(!url.isEmpty()&&!valid(url))throw new IOException("Invalid guide address");JSONObject next=new JSONObject(read().toString());if(url.isEmpty())next.remove(account);else next.put(account,url);String encoded=Base64.encodeToString(crypto.encrypt(next.toString().getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);if(!prefs.edit().putString("sources",encoded).commit())throw new IOException("Could not save guide source");cached=next;}
    /**
     * Copies only when the destination is empty and the source is not, so an existing address is
     * never overwritten.
     */
    synchronized void copy(String fromScope,String toScope)throws Exception{if(get(toScope).isEmpty()&&!get(fromScope).isEmpty())set(toScope,get(fromScope));}
    /**
     * Accepts http or https with a host, at most 8192 characters, and no user info or fragment;
     * any parse failure gives false.
     */
    static boolean valid(String value){try{URI uri=new URI(value);return value.length()<=8192&&("http".equals(uri.getScheme())||"https".equals(uri.getScheme()))&&uri.getHost()!=null&&uri.getUserInfo()==null&&uri.getFragment()==null;}catch(Exception ignored){return false;}}
    /**
     * With no address the scope is the account itself; otherwise it is the account, then
     * ":xmltv:", then the 64 lowercase hex digits of the address's SHA-256.
     */
    static String scope(String account,String url){if(url.isEmpty())return account;try{byte[] d=MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));StringBuilder out=new StringBuilder(account).append(":xmltv:");for(byte b:d)out.append(String.format("%02x",b));return out.toString();}catch(Exception ex){throw new IllegalStateException(ex);}}
    // Shows only the host of a guide address.
    static String display(String value){try{return new URI(value).getHost();}catch(Exception ignored){return "Custom XMLTV";}}
}
