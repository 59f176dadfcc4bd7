/*
 * Watches one ZooKeeper node, whose path is the configured root plus "/monitor/" plus a lowercase
 * service name, and passes its text to a listener each time it changes. The factory checks
 * zkAddress and zkRootName in the map, and the constructor blocks until the first session
 * connects. startMonitor must be called once to read the node and register this object as its
 * watcher. After that, process re-reads the node on data change, deletion or session expiry,
 * re-arms the one-shot watch and calls the listener. Both read loops reconnect when the session is
 * not alive and retry every two seconds with no limit.
 */
package com.tortanix.config.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

public class CrawlMonitor implements Watcher {

	public enum CrawlService {
		SCHEDULE, DISPATCH, WRITETASK, DOWNLOAD, FLOWQUOTA, PARSE, SAVE, KFK, LOGINMANAGER
	}

	public interface ICrawlMonitor {
		void changes(String result);

	}

	/**
	 * Static, so a logger passed to the four-argument getInstance replaces it for every instance.
	 */
	private static Log LOG = LogFactory.getLog(CrawlMonitor.class);
	private ZooKeeper zk = null;
	private ICrawlMonitor client = null;

	private String rootName = "";
	private String connectString = "";

	private String monitorNode = "";

	/**
	 * 私有构造
	 */
	private CrawlMonitor(ICrawlMonitor listener, Map<String, String> zkMap,
			CrawlService service) {
		this.client = listener;
		checkArgs(zkMap);
		String serviceName = getServiceName(service);
		if (serviceName == null)
			throw new RuntimeException("serviceName is null");
		// For example, zkRootName "/crawl" with DOWNLOAD gives "/crawl/monitor/download".
		this.monitorNode = this.rootName + "/monitor/" + serviceName;
		LOG.info("monitorNode is :" + monitorNode);
		this.init();
	}

	private ZooKeeper init() {
		// The connection watcher counts this latch down on the first SyncConnected, and await
		// below waits for it with no timeout. A failure to build the client or an interrupt while
		// waiting ends the JVM.
		final CountDownLatch connectionLatch = new CountDownLatch(1);
		try {
			zk = new ZooKeeper(connectString, 2000, new Watcher() {
				public void process(WatchedEvent event) {
					KeeperState stat = event.getState();
					if (stat == KeeperState.SyncConnected) {
						connectionLatch.countDown();
					}
				}
			});
		} catch (IOException e) {
			LOG.error("ZookeeperUtil:zk init process IO's problems", e);
			System.exit(1);
		} catch (Throwable e) {
			LOG.error("Fail to init zk instance", e);
			System.exit(1);
		}
		try {
			connectionLatch.await();
		} catch (InterruptedException e) {
			LOG.error("ZookeeperUtil:zk init Interrupted problems", e);
			System.exit(0);
		}
		LOG.info("monitor zk is start...");
		return zk;
	}

	private String getServiceName(CrawlService service) {
		switch (service) {
		case SCHEDULE:
			return "schedule";
		case DISPATCH:
			return "dispatch";
		case WRITETASK:
			return "writetask";
		case DOWNLOAD:
			return "download";
		case FLOWQUOTA:
			return "flowquota";
		case PARSE:
			return "parse";
		case SAVE:
			return "save";
		case KFK:
			return "kfk";
		case LOGINMANAGER:
			return "loginmanager";
		default:
			// Every current constant has its own case, so null can only come from a constant added
			// without one; the constructor rejects it.
			return null;
		}
	}

	private void checkArgs(Map<String, String> zkMap) {
		// 校验zkAddress是否合法
		connectString = zkMap.get("zkAddress");
		if (connectString == null || connectString.length() == 0) {
			throw new RuntimeException("zkAddress is empty");
		}

		// 校验zkRootName是否合法
		this.rootName = zkMap.get("zkRootName");
		if (this.rootName == null || this.rootName.length() == 0) {
			throw new RuntimeException("zkRootName is empty");
		}
		// ZooKeeper paths are absolute, so the root must begin with a slash before "/monitor/..."
		// is appended.
		if (!this.rootName.startsWith("/")) {
			throw new RuntimeException(
					"zkRootName must start with '/',your input is "
							+ this.rootName);
		}
	}

	/**
	 * 创建实例
	 */
	public static CrawlMonitor getInstance(Map<String, String> zkMap,
			ICrawlMonitor client, CrawlService service) {
		return new CrawlMonitor(client, zkMap, service);
	}

	public static CrawlMonitor getInstance(Map<String, String> zkMap,
			ICrawlMonitor client, CrawlService service, Log log) {
		LOG = log;
		return new CrawlMonitor(client, zkMap, service);
	}

	/**
	 * 启动监听
	 */
	public boolean startMonitor() {
		byte[] data = null;
		// Returns true only after one read succeeds; until then it retries every two seconds.
		while (true) {
			if (zk == null || !zk.getState().isAlive())
				zk = this.init();

			try {
				// 读取节点数据并注册监听
				data = zk.getData(monitorNode, this, null);
				break;
			} catch (KeeperException e) {
				LOG.error("fail to monitor ,the nodePath is " + monitorNode, e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 重试监听
				continue;
			} catch (InterruptedException e) {
				LOG.error("fail to monitor ,the nodePath is " + monitorNode, e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 重试监听
				continue;
			}
		}
		LOG.info("data is " + (data == null ? "empty" : new String(data)));
		data = null;

		return true;
	}

	public void process(WatchedEvent event) {
		String nodePath = event.getPath();
		KeeperState ks = event.getState();
		EventType type = event.getType();
		LOG.info("monitor:" + event.toString());
		// 如果节点发生改变或被删除 且当前状态是已连接的, 或会话已过期
		if ((ks == KeeperState.SyncConnected
				&& (type == EventType.NodeDataChanged || type == EventType.NodeDeleted))
				|| ks == KeeperState.Expired) {
			LOG.info("Node data change!nodePath is " + nodePath);

			byte[] data = null;
			while (true) {
				// An expired session is no longer alive, so this builds a new session before the
				// watch is set again.
				if (zk == null || !zk.getState().isAlive())
					zk = this.init();

				try {
					// 读取节点数据并重新注册监听
					data = zk.getData(monitorNode, this, null);
					break;
				} catch (KeeperException e) {
					LOG.error("fail to process ,the nodePath is " + nodePath, e);
					// 2秒
					sleep(2);
					// 重新启动监听
					continue;
				} catch (InterruptedException e) {
					LOG.error("fail to process ,the nodePath is " + nodePath, e);
					sleep(2);
					// 重新启动监听
					continue;
				}
			}
			// A node with no data yields null, and then the listener is not called.
			if (data != null)
				client.changes(new String(data));
			data = null;
		}
	}

	private void sleep(int seconds) {
		// Values below one return at once; an interrupt during the wait is printed and ignored.
		if (seconds < 1)
			return;
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
