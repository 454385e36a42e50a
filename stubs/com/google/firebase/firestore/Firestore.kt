// Stand-in for Firebase Firestore (the server can't be had here): an in-memory document store for
// this process. Documents live under their paths; queries really filter, order and limit; an update
// of a missing document fails; snapshot listeners get the current result at once and again after
// each write that changes it, until remove().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class FirebaseFirestore private constructor() {
    private val docs = sortedMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<() -> Unit>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    internal fun children(collectionPath: String): List<DocumentSnapshot> = synchronized(this) {
        docs.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) }
    }

    /** Writes what [change] makes of the document (null deletes it), then lets the listeners look again. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void?> = Task.of {
        val toNotify = synchronized(this) {
            val data = change(docs[path])
            if (data == null) docs.remove(path) else docs[path] = data
            listeners.toList()
        }
        toNotify.forEach { it() }
        null
    }

    internal fun listen(onWrite: () -> Unit): ListenerRegistration {
        synchronized(this) { listeners += onWrite }
        // Listeners run at once on the calling or writing thread, unlike Firestore, which delivers
        // snapshots asynchronously, by default on the main thread.
        onWrite()
        return ListenerRegistration { synchronized(this) { listeners -= onWrite } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), order, max)

    /**
     * A later orderBy replaces the earlier one here, unlike Firestore, which keeps each orderBy as
     * a further sort key.
     */
    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, field to direction, max)

    fun limit(limit: Long) = Query(firestore, path, filters, order, limit)

    private fun run(): QuerySnapshot {
        // Filters use Kotlin equality, so an Int value never matches the Long that writes store,
        // unlike Firestore, which compares numbers by value.
        var list = firestore.children(path).filter { d -> filters.all { (f, v) -> d.data[f] == v } }
        order?.let { (field, direction) ->
            // As in Firestore, ordering by a field leaves out the documents that lack it.
            @Suppress("UNCHECKED_CAST")
            list = list.filter { it.data[field] != null }.sortedWith { a, b ->
                compareValues(a.data[field] as Comparable<Any>, b.data[field] as Comparable<Any>)
            }
            if (direction == Direction.DESCENDING) list = list.reversed()
        }
        return QuerySnapshot(max?.let { list.take(it.toInt()) } ?: list)
    }

    fun get(): Task<QuerySnapshot> = Task.of { run() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: QuerySnapshot? = null
        return firestore.listen {
            val now = run()
            if (now != last) { last = now; listener.onEvent(now, null) }
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with a generated id. */
    fun document(): DocumentReference =
        document((1..20).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString(""))

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return ref.set(data).exception?.let { Task.forException(it) } ?: Task.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Task.of { DocumentSnapshot(this, firestore.read(path)) }

    fun set(data: Map<String, Any?>): Task<Void?> = firestore.write(path) { data.mapValues { (_, v) -> resolve(null, v) } }

    fun update(data: Map<String, Any?>): Task<Void?> = firestore.write(path) { old ->
        old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        // Field names are taken literally here, unlike Firestore's update, which reads a dotted
        // name as a path into nested maps.
        old + data.mapValues { (f, v) -> resolve(old[f], v) }
    }

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun delete(): Task<Void?> = firestore.write(path) { null }

    /**
     * A stored Double is cut to a Long before the increment, unlike Firestore, which adds in
     * floating point.
     */
    private fun resolve(old: Any?, value: Any?): Any? = when (value) {
        is FieldValue -> ((old as? Number)?.toLong() ?: 0L) + value.increment
        is Int -> value.toLong()
        else -> value
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val stored: Map<String, Any?>?) {
    internal val data: Map<String, Any?> get() = stored.orEmpty()
    val id: String get() = reference.id

    fun exists() = stored != null
    fun getString(field: String) = data[field] as? String
    fun getLong(field: String) = (data[field] as? Number)?.toLong()
    fun getBoolean(field: String) = data[field] as? Boolean

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.stored == stored
    override fun hashCode() = reference.hashCode()
}

data class QuerySnapshot(val documents: List<DocumentSnapshot>)

class FieldValue private constructor(internal val increment: Long) {
    companion object {
        @JvmStatic fun increment(l: Long) = FieldValue(l)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
