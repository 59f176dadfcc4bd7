/*
 * Tests CrawlMonitor against an in-process ZooKeeper server that is started once for the class on
 * a free local port. A shared client creates /crawl and /crawl/monitor, then the tests create,
 * change and delete a child node named after the lowercased service, which the monitor watches.
 * The monitor's callback puts each value into the queue changes, and tests poll it with a timeout.
 * Tests share one server and node tree, so each test uses its own service node to keep them apart.
 */
package com.tortanix.config.util;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.impl.SimpleLog;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tortanix.config.util.CrawlMonitor.CrawlService;

public class CrawlMonitorTest {

	private static ServerCnxnFactory factory;
	private static ZooKeeperServer server;
	private static ZooKeeper zk;
	private static String address;

	/**
	 * JUnit makes a new instance for each test, so each test gets an empty queue; the monitor's
	 * callback fills it from its own thread.
	 */
	private final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		java.io.File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the system choose a free port, which is read back on the next lines to build
		// address.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		server = new ZooKeeperServer(dir, dir, 2000);
		factory.startup(server);
		address = "127.0.0.1:" + factory.getLocalPort();
		// The watcher ignores all events because this client only writes nodes.
		zk = new ZooKeeper(address, 2000, event -> {});
		create("/crawl", "");
		create("/crawl/monitor", "");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		zk.close();
		factory.shutdown();
	}

	private static void create(String path, String data) throws Exception {
		zk.create(path, data.getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	private static Map<String, String> zkMap(String zkAddress, String zkRootName) {
		Map<String, String> zkMap = new HashMap<String, String>();
		zkMap.put("zkAddress", zkAddress);
		zkMap.put("zkRootName", zkRootName);
		return zkMap;
	}

	// Ends the monitor's session, as the server does after an outage longer than its timeout.
	private static void expire(CrawlMonitor monitor) throws Exception {
		// The monitor's private session is reached by reflection so the server can expire that
		// session alone, leaving the shared client connected.
		Field field = CrawlMonitor.class.getDeclaredField("zk");
		field.setAccessible(true);
		server.expire(((ZooKeeper) field.get(monitor)).getSessionId());
	}

	@Test
	public void testCreateRefusesBadArguments() {
		// Each row holds an address, a root name and the exact exception message expected.
		String[][] cases = { { "", "/crawl", "zkAddress is empty" },
				{ address, null, "zkRootName is empty" },
				{ address, "crawl", "zkRootName must start with '/',your input is crawl" } };
		for (String[] c : cases) {
			try {
				CrawlMonitor.getInstance(zkMap(c[0], c[1]), changes::add, CrawlService.SAVE);
				// fail throws an AssertionError, which is not a RuntimeException, so the catch
				// below does not swallow it.
				fail(c[2]);
			} catch (RuntimeException e) {
				assertEquals(c[2], e.getMessage());
			}
		}
	}

	@Test
	public void testCreateLogsThroughCallerLog() throws Exception {
		final StringBuffer lines = new StringBuffer();
		// Overriding write keeps the log output in memory so the assertions can search the text.
		SimpleLog log = new SimpleLog("caller") {
			protected void write(StringBuffer buffer) {
				lines.append(buffer).append('\n');
			}
		};
		create("/crawl/monitor/loginmanager", "on");
		assertTrue(CrawlMonitor.getInstance(zkMap(address, "/crawl"), changes::add,
				CrawlService.LOGINMANAGER, log).startMonitor());
		assertTrue(lines.toString(), lines.indexOf("monitorNode is :/crawl/monitor/loginmanager") >= 0);
		assertTrue(lines.toString(), lines.indexOf("data is on") >= 0);
	}

	@Test
	public void testStartMonitorWaitsForNode() throws Exception {
		CrawlMonitor monitor = CrawlMonitor.getInstance(zkMap(address, "/crawl"), changes::add,
				CrawlService.PARSE);
		// startMonitor blocks until the node exists, so it runs on another thread while this one
		// creates the node.
		FutureTask<Boolean> started = new FutureTask<Boolean>(monitor::startMonitor);
		Thread thread = new Thread(started);
		thread.start();
		Thread.sleep(1000);
		// The stack depth is compared after 1 and 3 seconds to check that waiting does not
		// recurse.
		int depth = thread.getStackTrace().length;
		Thread.sleep(2000);
		assertEquals("each retry runs in the same frame", depth, thread.getStackTrace().length);
		// If the session expires while start is waiting, the wait must continue and not end.
		expire(monitor);
		assertFalse(started.isDone());
		create("/crawl/monitor/parse", "p1");
		assertTrue(started.get(10, TimeUnit.SECONDS));
		zk.setData("/crawl/monitor/parse", "p2".getBytes(), -1);
		assertEquals("p2", changes.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void testDeliversEveryChange() throws Exception {
		create("/crawl/monitor/save", "a");
		CrawlMonitor monitor = CrawlMonitor.getInstance(zkMap(address, "/crawl"), changes::add,
				CrawlService.SAVE);
		assertTrue(monitor.startMonitor());
		// The first value must still arrive after the session expires right after start.
		expire(monitor);
		assertEquals("a", changes.poll(10, TimeUnit.SECONDS));
		for (String value : new String[] { "b", "c" }) {
			zk.setData("/crawl/monitor/save", value.getBytes(), -1);
			assertEquals(value, changes.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void testHearsNodeCreatedAgain() throws Exception {
		create("/crawl/monitor/download", "a");
		assertTrue(CrawlMonitor.getInstance(zkMap(address, "/crawl"), changes::add,
				CrawlService.DOWNLOAD).startMonitor());
		// Deleting and recreating the node must not end the watch.
		zk.delete("/crawl/monitor/download", -1);
		create("/crawl/monitor/download", "b");
		assertEquals("b", changes.poll(10, TimeUnit.SECONDS));
		// The node is gone when the change is read, so the read is retried.
		zk.multi(Arrays.asList(Op.setData("/crawl/monitor/download", "c".getBytes(), -1),
				Op.delete("/crawl/monitor/download", -1)));
		// The pause lets the monitor handle the delete before the node is created again.
		Thread.sleep(1000);
		create("/crawl/monitor/download", "d");
		assertEquals("d", changes.poll(10, TimeUnit.SECONDS));
	}
}
