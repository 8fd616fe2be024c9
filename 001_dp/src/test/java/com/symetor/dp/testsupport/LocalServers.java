package com.symetor.dp.testsupport;

import com.caucho.hessian.io.Hessian2Input;
import com.symetor.dp.mq.message.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.datastax.oss.driver.api.core.CqlSession;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.Feature;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.cassandra.service.CassandraDaemon;
import org.apache.zookeeper.server.ZooKeeperServer;
import redis.clients.jedis.JedisPooled;

/**
 * Real servers on 127.0.0.1 for the tests, started once per test JVM, and the settings files that
 * the library reads from the classpath.
 */
public final class LocalServers {

	private static final Path WORK = Paths.get("target", "servers").toAbsolutePath();

	private static ServerCnxnFactory zooKeeperFactory;

	private static String kafkaAddress;

	private static String redisAddress;

	private static String cassandraAddress;

	private LocalServers() {
	}

	/** Starts ZooKeeper on a free port of 127.0.0.1 and returns "127.0.0.1:port". */
	public static String zooKeeper() throws Exception {
		return zooKeeper(0);
	}

	/** Starts ZooKeeper on the port (0: a free one) unless it runs, and returns "127.0.0.1:port". */
	public static synchronized String zooKeeper(int port) throws Exception {
		if (zooKeeperFactory == null) {
			zooKeeperFactory = startZooKeeper(Files.createTempDirectory(mkdirs(WORK), "zk").toFile(), port);
			Runtime.getRuntime().addShutdownHook(new Thread(zooKeeperFactory::shutdown));
		}
		return "127.0.0.1:" + zooKeeperFactory.getLocalPort();
	}

	/** Starts a further ZooKeeper server on 127.0.0.1:port over the data folder. */
	public static ServerCnxnFactory startZooKeeper(File dir, int port) throws Exception {
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
		factory.startup(new ZooKeeperServer(dir, dir, 200));
		return factory;
	}

	/** Ids of the sessions whose clients are connected now. */
	public static Set<Long> sessions() {
		Set<Long> ids = new HashSet<Long>();
		zooKeeperFactory.getConnections().forEach(connection -> ids.add(connection.getSessionId()));
		return ids;
	}

	/** Expires a client session on the server, as a session timeout does. */
	public static void expireSession(long sessionId) {
		zooKeeperFactory.getZooKeeperServer().expire(sessionId);
	}

	/** Client connections the server holds now. */
	public static int connections() {
		return zooKeeperFactory.getNumAliveConnections();
	}

	/** Closes every client connection; the clients reconnect with their sessions. */
	public static void dropConnections() {
		zooKeeperFactory.closeAll(ServerCnxn.DisconnectReason.SERVER_SHUTDOWN);
	}

	/** Starts a single-node KRaft Kafka broker on 127.0.0.1 and returns its bootstrap address. */
	public static synchronized String kafka() throws Exception {
		return kafkaAddress != null ? kafkaAddress : kafka(freePort(), freePort());
	}

	/** Starts the broker on the ports unless it runs, and returns its bootstrap address. */
	public static synchronized String kafka(int brokerPort, int controllerPort) throws Exception {
		if (kafkaAddress == null) {
			String logDir = Files.createTempDirectory(mkdirs(WORK), "kafka").toString();
			Properties props = new Properties();
			props.put("process.roles", "broker,controller");
			props.put("node.id", "1");
			props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
			props.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
			props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
			props.put("controller.listener.names", "CONTROLLER");
			props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
			props.put("inter.broker.listener.name", "PLAINTEXT");
			props.put("log.dirs", logDir);
			props.put("num.partitions", "1");
			props.put("offsets.topic.replication.factor", "1");
			props.put("offsets.topic.num.partitions", "1");
			props.put("transaction.state.log.replication.factor", "1");
			props.put("transaction.state.log.min.isr", "1");
			props.put("group.initial.rebalance.delay.ms", "0");
			props.put("message.max.bytes", "1048588");
			new Formatter().setPrintStream(System.out).setClusterId(Uuid.randomUuid().toString()).setNodeId(1)
					.setDirectories(Collections.singletonList(logDir)).setMetadataLogDirectory(logDir)
					.setControllerListenerName("CONTROLLER").setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
					.setSupportedFeatures(Feature.PRODUCTION_FEATURES).run();
			KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
			server.startup();
			Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
			kafkaAddress = "127.0.0.1:" + brokerPort;
		}
		return kafkaAddress;
	}

	/** Starts redis-server on a free port of 127.0.0.1 (no persistence) and returns "127.0.0.1:port". */
	public static synchronized String redis() throws Exception {
		if (redisAddress == null) {
			int port = freePort();
			Process process = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
					"--save", "", "--appendonly", "no").redirectErrorStream(true)
					.redirectOutput(WORK.resolve("redis.log").toFile()).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			redisAddress = "127.0.0.1:" + port;
			try (JedisPooled jedis = new JedisPooled("127.0.0.1", port)) {
				for (int i = 0; i < 100; i++) {
					try {
						jedis.ping();
						break;
					} catch (RuntimeException notYet) {
						Thread.sleep(100);
					}
				}
			}
		}
		return redisAddress;
	}

	/**
	 * Starts Cassandra in this JVM on 127.0.0.1 with the index tables of the stand-in index client in
	 * keyspace "dpindex", and returns the address as NosqlUtils reads it: "127.0.0.1:port:dpindex".
	 */
	public static synchronized String cassandra() throws Exception {
		if (cassandraAddress == null) {
			Path dir = Files.createTempDirectory(mkdirs(WORK), "cassandra");
			int nativePort = freePort();
			int storagePort = freePort();
			String yaml = String.join("\n", "cluster_name: dp-test", "num_tokens: 1",
					"partitioner: org.apache.cassandra.dht.Murmur3Partitioner", "commitlog_sync: periodic",
					"commitlog_sync_period: 10000ms", "commitlog_directory: " + dir.resolve("commitlog"),
					"data_file_directories: [" + dir.resolve("data") + "]",
					"saved_caches_directory: " + dir.resolve("saved_caches"), "hints_directory: " + dir.resolve("hints"),
					"cdc_raw_directory: " + dir.resolve("cdc"), "seed_provider:",
					"  - class_name: org.apache.cassandra.locator.SimpleSeedProvider", "    parameters:",
					"      - seeds: \"127.0.0.1:" + storagePort + "\"", "listen_address: 127.0.0.1",
					"rpc_address: 127.0.0.1", "storage_port: " + storagePort, "native_transport_port: " + nativePort,
					"start_native_transport: true", "endpoint_snitch: SimpleSnitch");
			Path config = dir.resolve("cassandra.yaml");
			Files.writeString(config, yaml);
			System.setProperty("cassandra.config", config.toUri().toString());
			System.setProperty("cassandra-foreground", "true");
			System.setProperty("cassandra.storagedir", dir.toString());
			System.setProperty("cassandra.skip_wait_for_gossip_to_settle", "0");
			System.setProperty("cassandra.ring_delay_ms", "0");
			new CassandraDaemon(true).activate();
			try (CqlSession session = CqlSession.builder().addContactPoint(new InetSocketAddress("127.0.0.1", nativePort))
					.withLocalDatacenter("datacenter1").build()) {
				session.execute("CREATE KEYSPACE IF NOT EXISTS dpindex WITH replication = {'class':'SimpleStrategy','replication_factor':1}");
				session.execute("CREATE TABLE IF NOT EXISTS dpindex.constant_index (biz_id text, biz_type text, sk text, PRIMARY KEY (biz_id, biz_type))");
				session.execute("CREATE TABLE IF NOT EXISTS dpindex.temporary_index (biz_id text PRIMARY KEY, sk text)");
			}
			cassandraAddress = "127.0.0.1:" + nativePort + ":dpindex";
		}
		return cassandraAddress;
	}

	/** Runs CQL with parameters against the test Cassandra. */
	public static void cql(String statement, Object... values) throws Exception {
		String[] parts = cassandra().split(":");
		try (CqlSession session = CqlSession.builder()
				.addContactPoint(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])))
				.withLocalDatacenter("datacenter1").withKeyspace(parts[2]).build()) {
			session.execute(session.prepare(statement).bind(values));
		}
	}

	/** Reads records of a topic from its beginning until count have arrived or 20 s have passed. */
	public static List<ConsumerRecord<String, byte[]>> readRecords(String topic, int count) throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", kafka());
		props.put("group.id", "reader-" + Uuid.randomUuid());
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", ByteArrayDeserializer.class.getName());
		List<ConsumerRecord<String, byte[]>> records = new ArrayList<ConsumerRecord<String, byte[]>>();
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(props)) {
			consumer.subscribe(Collections.singletonList(topic));
			long end = System.currentTimeMillis() + 20000;
			while (records.size() < count && System.currentTimeMillis() < end) {
				consumer.poll(Duration.ofMillis(200)).forEach(records::add);
			}
		}
		return records;
	}

	/** Decodes a value written by ValueEncoder. */
	public static Message decode(byte[] value) throws IOException {
		return (Message) new Hessian2Input(new ByteArrayInputStream(value)).readObject();
	}

	/** Writes a settings file into the test classpath, where it hides the one shipped in main. */
	public static void writeSettings(String resourceName, String... lines) throws Exception {
		Path dir = Paths.get(LocalServers.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.write(dir.resolve(resourceName), List.of(lines), StandardCharsets.UTF_8);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	private static Path mkdirs(Path dir) throws IOException {
		return Files.createDirectories(dir);
	}
}
