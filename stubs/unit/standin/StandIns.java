/*
 * Starts, in this JVM, the MQTT broker (the real moquette, no stand-in), the stand-in for the
 * control unit (a device) and the stand-in for the cloud REST API (a server that can't be had),
 * all on 127.0.0.1. Tests call Start() and Reset(); main() starts them all and keeps running.
 */
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class StandIns {
	// a Runnable that stops the running copy, kept where every class loader sees it: each
	// Robolectric sandbox loads these classes again, and only one copy can hold the ports
	private static final String RUNNING = "standin.stop";

	private static String unitFile_ = "stubs/unit/data/unit.xml";
	private static String cloudFile_ = "stubs/unit/data/cloud.xml";
	private static Server broker_;
	private static ControlUnit unit_;
	private static CloudApi cloud_;

	private StandIns() {
	}

	public static synchronized void Start() {
		if (unit_ != null)
			return;
		Object other = System.getProperties().get(RUNNING);
		if (other instanceof Runnable)
			((Runnable) other).run();
		try {
			Properties p = new Properties();
			p.setProperty("host", "127.0.0.1");
			p.setProperty("port", "1883");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			p.setProperty("telemetry_enabled", "false");
			broker_ = new Server();
			broker_.startServer(new MemoryConfig(p));
			cloud_ = new CloudApi(cloudFile_);
			cloud_.Start();
			unit_ = new ControlUnit(unitFile_);
			unit_.Start();
		} catch (Exception e) {
			Stop();
			throw new IllegalStateException("the stand-ins did not start", e);
		}
		System.getProperties().put(RUNNING, new Runnable() {
			@Override
			public void run() {
				Stop();
			}
		});
	}

	public static synchronized void Stop() {
		if (unit_ != null)
			unit_.Stop();
		if (cloud_ != null)
			cloud_.Stop();
		if (broker_ != null)
			broker_.stopServer();
		unit_ = null;
		cloud_ = null;
		broker_ = null;
		System.getProperties().remove(RUNNING);
	}

	/** Both stores back to the sample data, every retained topic published again. */
	public static synchronized void Reset() {
		Start();
		try {
			cloud_.Load();
			unit_.Reset();
		} catch (Exception e) {
			throw new IllegalStateException("the stand-ins did not reset", e);
		}
	}

	public static synchronized ControlUnit Unit() {
		return unit_;
	}

	public static synchronized CloudApi Cloud() {
		return cloud_;
	}

	/** Arguments: [unit data file [cloud data file]]. */
	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0)
			unitFile_ = args[0];
		if (args.length > 1)
			cloudFile_ = args[1];
		Start();
		System.out.println("MQTT broker (moquette) on 127.0.0.1:1883");
		System.out.println("control unit " + unit_.Serial() + ": MQTT client on command/controlunit/" + unit_.Serial() + "/all");
		System.out.println("control unit SSH server on 127.0.0.1:22 (user root)");
		System.out.println("control unit TCP listener on 127.0.0.1:60000");
		System.out.println("cloud REST API on http://127.0.0.1:80/api/RestApi.php");
		new CountDownLatch(1).await();
	}

	// --- XML helpers shared by the stand-ins

	static Element Xml(String text, boolean isFile) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		return (isFile ? b.parse(new File(text)) : b.parse(new InputSource(new StringReader(text)))).getDocumentElement();
	}

	static List<Element> Children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	static Map<String, String> Attrs(Element e) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		return m;
	}
}
