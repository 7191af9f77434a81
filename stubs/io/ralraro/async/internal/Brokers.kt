// Stands in for the maker's AsyncAPI library: the in-memory brokers (Kafka's own KRaft server run in process,
// ActiveMQ for jms) with a topic/queue per channel, and the Kafka/JMS clients mocks and tests send and receive with.
package io.ralraro.async.internal

import kafka.tools.StorageTool
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.broker.BrokerService
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.errors.TopicExistsException
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.Time
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.Duration
import java.util.Properties
import jakarta.jms.Session
import jakarta.jms.TextMessage
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.errors.WakeupException

data class Received(val topic: String, val payload: String, val headers: Map<String, String>)

/** A connection to a broker; [listen] hands every message arriving on the topics to the handler on its own thread. */
interface BrokerClient : Closeable {
    fun send(topic: String, payload: String, headers: Map<String, String> = emptyMap())
    /** Starts listening before it returns, so a message sent afterwards is seen ([fromStart]: also those before). */
    fun listen(topics: Collection<String>, fromStart: Boolean, handler: (Received) -> Unit): Closeable
    /** Waits up to [timeoutMs] for the first message on [topic] that arrives after [trigger] ran. */
    fun awaitAfter(topic: String, timeoutMs: Long, trigger: () -> Unit): Received?

    companion object {
        fun connect(protocol: String, connection: String, extra: Properties = Properties()): BrokerClient =
            if (protocol.lowercase() == "jms") JmsClient(connection) else KafkaClient(connection, extra)
    }
}

fun startBroker(protocol: String, host: String, port: Int, topics: Collection<String>, logDir: String): Closeable {
    // The brokers log every step at INFO; only warnings reach the console (slf4j-simple reads these per logger).
    listOf("kafka", "org.apache.kafka", "org.apache.activemq").forEach { name ->
        "org.slf4j.simpleLogger.log.$name".let { if (System.getProperty(it) == null) System.setProperty(it, "warn") }
    }
    return if (protocol.lowercase() == "jms") {
        BrokerService().apply {
            brokerName = "async-mock-$port"; isPersistent = false; isUseJmx = false; isUseShutdownHook = false
            dataDirectoryFile = File(logDir); addConnector("tcp://$host:$port"); start(); waitUntilStarted()
        }.let { b -> Closeable { b.stop(); b.waitUntilStopped() } }
    } else startKafka(host, port, topics, logDir)
}

private fun freePort() = ServerSocket(0).use { it.localPort }

private fun startKafka(host: String, port: Int, topics: Collection<String>, logDir: String): Closeable {
    val dir = File(logDir, "kraft-$port").apply { deleteRecursively(); mkdirs() }.canonicalPath
    val controller = freePort()
    val props = Properties().apply {
        putAll(mapOf(
            "process.roles" to "broker,controller", "node.id" to "1",
            "controller.quorum.voters" to "1@127.0.0.1:$controller", "controller.listener.names" to "CONTROLLER",
            "listeners" to "PLAINTEXT://$host:$port,CONTROLLER://127.0.0.1:$controller",
            "advertised.listeners" to "PLAINTEXT://$host:$port", "inter.broker.listener.name" to "PLAINTEXT",
            "listener.security.protocol.map" to "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT", "log.dirs" to dir,
            "offsets.topic.replication.factor" to "1", "offsets.topic.num.partitions" to "1",
            "transaction.state.log.replication.factor" to "1", "transaction.state.log.min.isr" to "1",
            "group.initial.rebalance.delay.ms" to "0", "num.partitions" to "1",
        ))
    }
    val propsFile = File(dir, "server.properties").apply { outputStream().use { props.store(it, null) } }
    val formatted = StorageTool.execute(arrayOf("format", "-t", Uuid.randomUuid().toString(), "-c", propsFile.path, "-g"),
        PrintStream(OutputStream.nullOutputStream()))
    if (formatted != 0) throw IllegalStateException("Could not format the Kafka log directory $dir")
    // KafkaConfig's supertypes are in Kafka's runtime-only jars, so the server is built reflectively.
    val config = Class.forName("kafka.server.KafkaConfig").getMethod("fromProps", Properties::class.java, Boolean::class.javaPrimitiveType).invoke(null, props, false)
    val server = Class.forName("kafka.server.KafkaRaftServer").getConstructor(config.javaClass, Time::class.java).newInstance(config, Time.SYSTEM) as kafka.server.Server
    server.startup()
    val stop = Closeable { server.shutdown(); server.awaitShutdown(); File(dir).deleteRecursively() }
    try {
        AdminClient.create(mapOf<String, Any>("bootstrap.servers" to "$host:$port")).use { admin ->
            // A client may have created a topic already (auto-creation) while the broker was coming up.
            admin.createTopics(topics.distinct().map { NewTopic(it, 1, 1.toShort()) }).values().values.forEach { f ->
                runCatching { f.get() }.onFailure { if (it.cause !is TopicExistsException) throw it }
            }
        }
    } catch (e: Exception) { stop.close(); throw e }
    return stop
}

private class KafkaClient(private val servers: String, private val extra: Properties) : BrokerClient {
    private fun props(vararg kv: Pair<String, Any>) = Properties().apply { put("bootstrap.servers", servers); putAll(extra); kv.forEach { put(it.first, it.second) } }
    private val producer = KafkaProducer<String, String>(props("key.serializer" to StringSerializer::class.java.name,
        "value.serializer" to StringSerializer::class.java.name, "max.block.ms" to "15000"))

    private fun consumer(topics: Collection<String>, fromStart: Boolean = false) = KafkaConsumer<String, String>(props(
        "key.deserializer" to StringDeserializer::class.java.name, "value.deserializer" to StringDeserializer::class.java.name,
        "enable.auto.commit" to "false", "auto.offset.reset" to "latest")).apply {
        val partitions = topics.flatMap { t -> partitionsFor(t, Duration.ofSeconds(15)).map { TopicPartition(t, it.partition()) } }
        assign(partitions); if (fromStart) seekToBeginning(partitions) else seekToEnd(partitions); partitions.forEach { position(it) }
    }

    private fun ConsumerRecord<String, String>.received() =
        Received(topic(), value() ?: "", headers().associate { it.key() to String(it.value()) })

    override fun send(topic: String, payload: String, headers: Map<String, String>) {
        val record = ProducerRecord<String, String>(topic, payload)
        headers.forEach { (k, v) -> record.headers().add(k, v.toByteArray()) }
        producer.send(record).get()
    }

    override fun listen(topics: Collection<String>, fromStart: Boolean, handler: (Received) -> Unit): Closeable {
        val c = consumer(topics, fromStart)
        val running = AtomicBoolean(true)
        val t = Thread {
            try {
                while (running.get()) c.poll(Duration.ofMillis(200)).forEach { runCatching { handler(it.received()) } }
            } catch (_: WakeupException) {
            } finally { c.close() }
        }.apply { isDaemon = true; name = "async-mock-consumer"; start() }
        return Closeable { running.set(false); c.wakeup(); t.join(5000) }
    }

    override fun awaitAfter(topic: String, timeoutMs: Long, trigger: () -> Unit): Received? = consumer(listOf(topic)).use { c ->
        trigger()
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) c.poll(Duration.ofMillis(200)).firstOrNull()?.let { return it.received() }
        null
    }

    override fun close() = producer.close(Duration.ofSeconds(2))
}

private class JmsClient(connection: String) : BrokerClient {
    private val conn = ActiveMQConnectionFactory("tcp://$connection").createConnection().apply { start() }

    private fun TextMessage.received(topic: String) = Received(topic, text ?: "",
        propertyNames.toList().associate { it.toString() to getStringProperty(it.toString()) })

    override fun send(topic: String, payload: String, headers: Map<String, String>) =
        conn.createSession(false, Session.AUTO_ACKNOWLEDGE).use { s ->
            val msg = s.createTextMessage(payload).apply { headers.forEach { (k, v) -> setStringProperty(k, v) } }
            s.createProducer(s.createQueue(topic)).use { it.send(msg) }
        }

    override fun listen(topics: Collection<String>, fromStart: Boolean, handler: (Received) -> Unit): Closeable {
        val s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE)
        topics.distinct().forEach { t -> s.createConsumer(s.createQueue(t)).setMessageListener { m -> (m as? TextMessage)?.let { handler(it.received(t)) } } }
        return Closeable { s.close() }
    }

    override fun awaitAfter(topic: String, timeoutMs: Long, trigger: () -> Unit): Received? =
        conn.createSession(false, Session.AUTO_ACKNOWLEDGE).use { s ->
            val consumer = s.createConsumer(s.createQueue(topic))
            trigger()
            (consumer.receive(timeoutMs) as? TextMessage)?.received(topic)
        }

    override fun close() = conn.close()
}
