package dbg;
import org.junit.Test;
public class DbgTest {
	@Test public void t() throws Exception {
		org.apache.http.entity.mime.MultipartEntity e = new org.apache.http.entity.mime.MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE, null, java.nio.charset.Charset.forName("UTF-8"));
		System.err.println("CT " + e.getContentType());
	}
}
