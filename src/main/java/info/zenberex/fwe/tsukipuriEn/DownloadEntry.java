/*
 * Gson fills these fields by name; size must parse as an int.
 */
package info.zenberex.fwe.tsukipuriEn;

/*
サウンドファイル更新APIのJSONを保持する
 */
public class DownloadEntry {
    public String url;
    public String fileName;
    public String size;
    public String checksum;
}
