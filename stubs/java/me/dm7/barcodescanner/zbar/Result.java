// Stand-in for me.dm7.barcodescanner:zbar 1.9.8 (its native decoder cannot run on a JVM): a
// scanned code's text.
package me.dm7.barcodescanner.zbar;

public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
