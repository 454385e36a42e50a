/*
 * Reads and writes a family's data in Firestore: the family document, its members, shared school
 * tasks, per-user private tasks, task notes, chat messages with reactions, and board notes for
 * children. Each observe function wraps a snapshot listener in a callbackFlow. On every change it
 * maps the documents to model objects and emits the whole result, and it removes the listener when
 * the collector stops. Every suspend function that writes awaits its Firestore calls one after
 * another and returns a Result instead of throwing. Membership is stored twice, under
 * families/{id}/members and under users/{uid}/families, so the join, role, removal and delete
 * operations touch both places.
 */
package com.fenritra.edziennik.data.family

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.security.SecureRandom
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Repozytorium rodziny (model Firestore):
 *
 *   families/{familyId}                (name, ownerUid, inviteCode, createdAt)
 *   families/{familyId}/members/{uid}  (displayName, email, phone, role, points,
 *                                       avatar, color, rewardName, rewardThreshold)
 *   users/{uid}/families/{familyId}    (indeks: name, ownerUid, inviteCode, role)
 *
 * Wszystkie operacje Firestore na rodzinie.
 */
class FamilyRepository {

    /**
     * Resolved on each access rather than cached; getInstance returns the default Firestore
     * instance.
     */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    /**
     * Empty string when nobody is signed in; the observers check for that instead of a null.
     */
    val myUid: String get() = auth.currentUser?.uid.orEmpty()

    // ── Obserwowanie ──────────────────────────────────────────────────────

    /** Rodziny, do których należy zalogowany użytkownik. */
    fun observeMyFamilies(): Flow<List<Family>> = callbackFlow {
        val uid = myUid
        // With no signed-in user a single empty list is emitted, and awaitClose keeps the flow
        // open until the collector cancels, so the collector never sees an early completion.
        if (uid.isEmpty()) { trySend(emptyList()); awaitClose(); return@callbackFlow }
        // Reads the per-user index, not the families collection, so only families written to the
        // index by createFamily or joinByCode appear. On a listener error snap is null and an
        // empty list is emitted.
        val reg = db.collection("users").document(uid).collection("families")
            .addSnapshotListener { snap, _ ->
                val list = (snap?.documents ?: emptyList()).map { d ->
                    Family(
                        id = d.id,
                        name = d.getString("name").orEmpty(),
                        ownerUid = d.getString("ownerUid").orEmpty(),
                        inviteCode = d.getString("inviteCode").orEmpty(),
                        myRole = FamilyRole.from(d.getString("role")),
                    )
                }.sortedWith(FamiliesNameComparator())
                trySend(list)
            }
        // Removing the registration here stops Firestore callbacks once the collector is
        // cancelled; without it the listener would keep running.
        awaitClose { reg.remove() }
    }

    /** Członkowie wybranej rodziny. */
    fun observeMembers(familyId: String): Flow<List<FamilyMember>> = callbackFlow {
        // Missing numeric fields become 0 and missing strings become empty, so a partly written
        // member document still maps.
        val reg = db.collection("families").document(familyId).collection("members")
            .addSnapshotListener { snap, _ ->
                val list = (snap?.documents ?: emptyList()).map { d ->
                    FamilyMember(
                        uid = d.id,
                        displayName = d.getString("displayName").orEmpty(),
                        email = d.getString("email").orEmpty(),
                        phone = d.getString("phone").orEmpty(),
                        role = FamilyRole.from(d.getString("role")),
                        points = (d.getLong("points") ?: 0L),
                        avatar = d.getString("avatar").orEmpty(),
                        color = (d.getLong("color") ?: 0L),
                        rewardName = d.getString("rewardName").orEmpty(),
                        rewardThreshold = (d.getLong("rewardThreshold") ?: 0L),
                    )
                }.sortedWith(MembersDisplayNameComparator())
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    // ── Pobieranie rodziny po ID ──────────────────────────────────────────

    suspend fun getFamily(familyId: String): Family? = runCatching {
        // Any failure, including a network error, is swallowed by runCatching and turned into
        // null, the same result as a missing document.
        val d = db.collection("families").document(familyId).get().await()
        // The role is derived by comparing ownerUid with the current uid, not read from the member
        // document. When signed out, myUid is empty, so any non-empty ownerUid yields DZIECKO.
        if (!d.exists()) null else Family(
            id = d.id,
            name = d.getString("name").orEmpty(),
            ownerUid = d.getString("ownerUid").orEmpty(),
            inviteCode = d.getString("inviteCode").orEmpty(),
            myRole = if (d.getString("ownerUid") == myUid) FamilyRole.RODZIC else FamilyRole.DZIECKO,
        )
    }.getOrNull()

    // ── Tworzenie rodziny (przez rodzica) ─────────────────────────────────

    suspend fun createFamily(name: String): Result<String> = runCatching {
        // The name is trimmed once per write below, so the family document and the index store the
        // same text.
        val user = auth.currentUser ?: error("Nie jesteś zalogowany")
        val code = generateCode()
        // document() with no path creates a new reference with a generated id; nothing is written
        // until set.
        val ref = db.collection("families").document()
        ref.set(
            mapOf(
                "name" to name.trim(),
                "ownerUid" to user.uid,
                "inviteCode" to code,
                "createdAt" to System.currentTimeMillis(),
            )
        ).await()
        // Three writes run in order: family, creator's member entry as RODZIC, then the creator's
        // index entry. If one fails, the Result is a failure and the writes already done remain.
        ref.collection("members").document(user.uid)
            .set(memberMap(user.displayName, user.email, FamilyRole.RODZIC)).await()
        db.collection("users").document(user.uid).collection("families").document(ref.id)
            .set(indexMap(name.trim(), user.uid, code, FamilyRole.RODZIC)).await()
        ref.id
    }

    // Joins the family with the given invite code as a child and returns the family name.
    suspend fun joinByCode(code: String): Result<String> = try {
        val u = auth.currentUser ?: throw IllegalStateException("Nie jesteś zalogowany")
        // Generated codes are uppercase, so lowering or padding typed by the user still matches: "
        // ab3k9z " becomes "AB3K9Z".
        val clean = code.trim().uppercase()

        // limit(1) means that if several families carried the same code, only the first returned
        // document is used.
        val snap = db.collection("families")
            .whereEqualTo("inviteCode", clean)
            .limit(1)
            .get().await()

        val doc = snap.documents.firstOrNull()
            ?: throw IllegalStateException("Nie znaleziono rodziny o takim kodzie")

        val famName = doc.getString("name") ?: ""
        // set overwrites the caller's member document, so joining a family again resets points,
        // reward and profile fields to the memberMap defaults.
        doc.reference.collection("members").document(u.uid)
            .set(memberMap(u.displayName, u.email, FamilyRole.DZIECKO)).await()

        // The index copies the owner's uid from the family document and the cleaned code, so
        // observeMyFamilies can show the family without reading it.
        db.collection("users").document(u.uid)
            .collection("families").document(doc.id)
            .set(indexMap(famName, doc.getString("ownerUid") ?: "", clean, FamilyRole.DZIECKO))
            .await()

        Result.success(famName)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * role.name is stored as text and read back through FamilyRole.from. update fails if either
     * document is missing; the member document is changed first.
     */
    suspend fun setRole(familyId: String, memberUid: String, role: FamilyRole): Result<Unit> = try {
        db.collection("families").document(familyId)
            .collection("members").document(memberUid)
            .update("role", role.name).await()
        db.collection("users").document(memberUid)
            .collection("families").document(familyId)
            .update("role", role.name).await()
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * The member entry is deleted before the user's index entry; a failure on the second leaves
     * the index pointing at the family.
     */
    suspend fun removeMember(familyId: String, memberUid: String): Result<Unit> = try {
        db.collection("families").document(familyId)
            .collection("members").document(memberUid)
            .delete().await()
        db.collection("users").document(memberUid)
            .collection("families").document(familyId)
            .delete().await()
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }

    suspend fun deleteFamily(familyId: String): Result<Unit> = runCatching {
        // Firestore does not delete subcollections with their parent, so tasks and members are
        // removed one document at a time before the family document itself.
        val ref = db.collection("families").document(familyId)
        // Delete all tasks
        ref.collection("tasks").get().await().documents.forEach { it.reference.delete().await() }
        // Delete members subcoll + user mirrors
        val members = ref.collection("members").get().await()
        // For each member the user's index entry goes first, then the member document, so the
        // family drops out of that user's list.
        members.documents.forEach { m ->
            db.collection("users").document(m.id).collection("families").document(familyId).delete().await()
            m.reference.delete().await()
        }
        // Deleted last, after the loops above have finished without throwing.
        ref.delete().await()
        Unit
    }

    // ── TASKS ───────────────────────────────────────────────────────────────

    private fun tasksRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("tasks")

    private fun privateTasksRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("privateTasks")

    fun observeTasks(familyId: String): Flow<List<SchoolTask>> = callbackFlow {
        val reg = tasksRef(familyId).addSnapshotListener { snap, _ ->
            trySend((snap?.documents ?: emptyList())
                .map { mapTask(it) }
                .sortedBy { it.id })
        }
        awaitClose { reg.remove() }
    }

    // ── Tasks ─────────────────────────────────────────────────────────────

    fun observeMyPrivateTasks(familyId: String): Flow<List<SchoolTask>> = callbackFlow {
        val uid = myUid
        // Same empty-user handling as observeMyFamilies: one empty list, then the flow stays open
        // until cancelled.
        if (uid.isEmpty()) {
            trySend(emptyList())
            awaitClose { }
            return@callbackFlow
        }
        // Filtered on ownerUid, which savePrivateTask fills with the current uid when blank.
        val reg = privateTasksRef(familyId)
            .whereEqualTo("ownerUid", uid)
            .addSnapshotListener { snap, _ ->
                val list = (snap?.documents ?: emptyList()).map { d -> mapTask(d) }.sortedWith(PrivateTasksDueAtComparator())
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    /**
     * Defaults for missing fields: status DO_ZROBIENIA, points 10, recurrence NONE, updatedAt 0.
     * dueAt stays null when absent.
     */
    private fun mapTask(d: DocumentSnapshot) = SchoolTask(
        id             = d.id,
        subject        = d.getString("subject") ?: "",
        title          = d.getString("title") ?: "",
        description    = d.getString("description") ?: "",
        dueAt          = d.getLong("dueAt"),
        childUid       = d.getString("childUid") ?: "",
        childName      = d.getString("childName") ?: "",
        ownerUid       = d.getString("ownerUid") ?: "",
        status         = d.getString("status") ?: "DO_ZROBIENIA",
        points         = d.getLong("points") ?: 10L,
        reminders      = d.getString("reminders") ?: "",
        createdBy      = d.getString("createdBy") ?: "",
        createdByChild = d.getBoolean("createdByChild") ?: false,
        recurrence     = d.getString("recurrence") ?: "NONE",
        updatedAt      = d.getLong("updatedAt") ?: 0L
    )

    /**
     * Builds the stored map for a task. The id is not included, createdBy falls back to the
     * current uid, and updatedAt is always the current time.
     */
    private fun SchoolTask.taskData(extra: Map<String, Any?> = emptyMap()): HashMap<String, Any?> {
        val data = hashMapOf<String, Any?>(
            "subject"        to subject.trim(),
            "title"          to title.trim(),
            "description"    to description.trim(),
            "dueAt"          to dueAt,
            "childUid"       to childUid,
            "childName"      to childName,
            "ownerUid"       to ownerUid,
            "status"         to status,
            "points"         to points,
            "reminders"      to reminders,
            "createdBy"      to (createdBy.ifBlank { myUid }),
            "createdByChild" to createdByChild,
            "recurrence"     to recurrence,
            "updatedAt"      to System.currentTimeMillis()
        )
        // Added after the base fields, so any key in extra replaces the value built above.
        data.putAll(extra)
        return data
    }

    /**
     * Only a new task (blank id) from a child gets DO_ZATWIERDZENIA; editing an existing one keeps
     * its status. createdByChild stays true once set.
     */
    suspend fun saveTask(familyId: String, task: SchoolTask, byChild: Boolean = false): Result<String> = runCatching {
        // A new task added by a child waits for approval.
        val data = task.copy(
            status = if (task.id.isBlank() && byChild) "DO_ZATWIERDZENIA" else task.status,
            createdByChild = byChild || task.createdByChild
        ).taskData()
        // A blank id adds a document and returns the generated id. Otherwise set replaces the
        // whole document and the given id is returned.
        if (task.id.isBlank()) tasksRef(familyId).add(data).await().id
        else { tasksRef(familyId).document(task.id).set(data).await(); task.id }
    }

    /**
     * ownerUid is filled with the current uid when blank so the task matches the filter in
     * observeMyPrivateTasks.
     */
    suspend fun savePrivateTask(familyId: String, task: SchoolTask): Result<String> = runCatching {
        // Private tasks are stored without points.
        val data = task.copy(
            ownerUid = task.ownerUid.ifBlank { myUid },
            points = 0L
        ).taskData()
        // Same add-or-replace rule as saveTask, but in the privateTasks collection.
        if (task.id.isBlank()) privateTasksRef(familyId).add(data).await().id
        else { privateTasksRef(familyId).document(task.id).set(data).await(); task.id }
    }

    /**
     * Moves a child's pending task to DO_ZROBIENIA. Only these two fields change.
     */
    suspend fun approveTask(familyId: String, taskId: String): Result<Unit> = runCatching {
        tasksRef(familyId).document(taskId).update(
            mapOf("status" to "DO_ZROBIENIA", "updatedAt" to System.currentTimeMillis())
        ).await()
    }

    // Suspend operations that change task status (restore, private done, submit, accept, reject, delete)
    // and their Firestore writes.

    suspend fun restoreTask(familyId: String, taskId: String, newDueAt: Long): Result<Unit> {
        return try {
            // Back to DO_ZROBIENIA with a new due date, set in one update so status and dueAt
            // change together.
            tasksRef(familyId).document(taskId).update(mapOf("status" to "DO_ZROBIENIA", "dueAt" to newDueAt, "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun setPrivateDone(familyId: String, taskId: String, done: Boolean): Result<Unit> {
        return try {
            // done=true stores ZAAKCEPTOWANE and false stores DO_ZROBIENIA; private tasks carry no
            // points, so nothing is credited.
            privateTasksRef(familyId).document(taskId).update(mapOf("status" to if (done) "ZAAKCEPTOWANE" else "DO_ZROBIENIA", "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun submitTask(familyId: String, taskId: String): Result<Unit> {
        return try {
            // Marks the task as handed in, DO_SPRAWDZENIA, for a parent to accept or reject.
            tasksRef(familyId).document(taskId).update(mapOf("status" to "DO_SPRAWDZENIA", "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    // Accepts the task, credits its points to the child and, for a recurring task, adds the next occurrence.
    suspend fun acceptTask(familyId: String, task: SchoolTask): Result<Unit> {
        return try {
            // Three separate writes, not a transaction: status first, then points, then the next
            // occurrence. A failure stops the rest and returns a failure.
            tasksRef(familyId).document(task.id).update(mapOf("status" to "ZAAKCEPTOWANE", "updatedAt" to System.currentTimeMillis())).await()
            // Points go only to a named child. FieldValue.increment adds on the server: a member
            // with 40 points accepting a 10-point task ends at 50, even with concurrent updates.
            if (!task.childUid.isBlank()) {
                db.collection("families").document(familyId).collection("members").document(task.childUid)
                    .update("points", FieldValue.increment(task.points)).await()
            }
            // A task without dueAt never repeats. Otherwise a non-null result from
            // Recurrence.nextDue triggers a new task.
            val next = task.dueAt?.let { Recurrence.nextDue(it, task.recurrence) }
            if (next != null) {
                // The copy keeps subject, child, points and recurrence. Clearing the id only
                // matters locally, since add creates a new document id and taskData stores no id.
                val copy = task.copy(id = "", dueAt = next, status = "DO_ZROBIENIA", reminderSent = false, updatedAt = System.currentTimeMillis())
                tasksRef(familyId).add(copy.taskData()).await()
            }
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun rejectTask(familyId: String, taskId: String): Result<Unit> {
        return try {
            // Rejecting returns the task to DO_ZROBIENIA with the same due date, unlike
            // restoreTask.
            tasksRef(familyId).document(taskId).update(mapOf("status" to "DO_ZROBIENIA", "updatedAt" to System.currentTimeMillis())).await(); Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun deleteTask(familyId: String, taskId: String): Result<Unit> {
        // Deletes only the task document; the Result reports any Firestore error.
        return try { tasksRef(familyId).document(taskId).delete().await(); Result.success(Unit) } catch (e: Throwable) { Result.failure(e) }
    }

    /** Usuwa prywatne zadanie o podanym identyfikatorze. */
    suspend fun deletePrivateTask(familyId: String, taskId: String): Result<Unit> = runCatching {
        // Removes the document from privateTasks; the shared tasks collection is not touched.
        privateTasksRef(familyId).document(taskId).delete().await()
        Unit
    }

    /** Czynności pod zadaniem: kolekcja `notes` w obrębie zadania. */
    private fun notesRef(familyId: String, taskId: String, priv: Boolean): CollectionReference =
        (if (priv) privateTasksRef(familyId) else tasksRef(familyId))
            .document(taskId).collection("notes")

    /** Stream notatek danego zadania (od najstarszej). priv=true -> prywatne. */
    fun observeNotes(familyId: String, taskId: String, priv: Boolean): Flow<List<TaskNote>> = callbackFlow {
        // The query has no orderBy; order comes only from the comparator applied after mapping.
        val reg = notesRef(familyId, taskId, priv).addSnapshotListener { snap, _ ->
            val list = snap?.documents.orEmpty().map { d ->
                TaskNote(
                    id = d.id,
                    text = d.getString("text") ?: "",
                    authorUid = d.getString("authorUid") ?: "",
                    authorName = d.getString("authorName") ?: "",
                    createdAt = d.getLong("createdAt") ?: 0L
                )
            }.sortedWith(NotesCreatedAtComparator())
            trySend(list)
        }
        awaitClose { reg.remove() }
    }

    /** Dodaje notatkę do zadania jako zalogowany użytkownik. */
    suspend fun addNote(familyId: String, taskId: String, priv: Boolean, text: String): Result<Unit> = runCatching {
        // The author name falls back from display name to email to a fixed placeholder.
        val user = auth.currentUser ?: error("Nie jesteś zalogowany")
        notesRef(familyId, taskId, priv).add(
            mapOf(
                "text" to text.trim(),
                "authorUid" to user.uid,
                "authorName" to (user.displayName ?: user.email ?: "Użytkownik"),
                "createdAt" to System.currentTimeMillis()
            )
        ).await()
        Unit
    }

    /** Usuwa notatkę z zadania. */
    suspend fun deleteNote(familyId: String, taskId: String, priv: Boolean, noteId: String): Result<Unit> = runCatching {
        notesRef(familyId, taskId, priv).document(noteId).delete().await()
        Unit
    }

    // Czaty rodzinne
    private fun messagesRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("messages")

    /** Stream wiadomości czatu rodzinnego (od najstarszej). */
    fun observeMessages(familyId: String): Flow<List<FamilyMessage>> = callbackFlow {
        // Descending order with limit(200) selects the newest 200 messages; the comparator then
        // sets the order of the emitted list.
        val reg = messagesRef(familyId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(200)
            .addSnapshotListener { snap, _ ->
                val list = snap?.documents.orEmpty().map { d ->
                    FamilyMessage(
                        id = d.id,
                        text = d.getString("text") ?: "",
                        authorUid = d.getString("authorUid") ?: "",
                        authorName = d.getString("authorName") ?: "",
                        createdAt = d.getLong("createdAt") ?: 0L
                    )
                }.sortedWith(MessagesCreatedAtComparator())
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    /** Wyślij wiadomość na czacie rodziny. */
    suspend fun sendMessage(familyId: String, text: String): Result<Unit> = runCatching {
        val u = auth.currentUser ?: error("Nie jesteś zalogowany")
        // Same author fallback as addNote: display name, then email, then the placeholder.
        val authorName = u.displayName ?: u.email ?: "Użytkownik"
        messagesRef(familyId).add(mapOf(
            "text" to text.trim(), "authorUid" to u.uid, "authorName" to authorName,
            "createdAt" to System.currentTimeMillis(),
        )).await()
    }

    /** Usuń wiadomość. */
    suspend fun deleteMessage(familyId: String, messageId: String): Result<Unit> = runCatching {
        messagesRef(familyId).document(messageId).delete().await()
    }

    /** Obserwuj reakcje pod wiadomością: mapa uid -> emoji. */
    fun observeReactions(familyId: String, messageId: String): Flow<Map<String, String>> =
        callbackFlow {
            // Emits a map keyed by document id, which toggleReaction sets to the reacting user's
            // uid. A missing emoji field maps to an empty string.
            val reg = messagesRef(familyId).document(messageId).collection("reactions")
                .addSnapshotListener { snap, _ ->
                    val map = (snap?.documents ?: emptyList()).associate { it.id to (it.getString("emoji") ?: "") }
                    trySend(map)
                }
            awaitClose { reg.remove() }
        }

    /** Ustaw/zmień/zdejmij swoją reakcję (uid = docId, więc jedna reakcja na osobę). */
    suspend fun toggleReaction(familyId: String, messageId: String, emoji: String, current: String?): Result<Unit> = runCatching {
        // The reaction document id is the uid, so each user has at most one reaction per message.
        val u = auth.currentUser?.uid ?: error("Nie jesteś zalogowany")
        val ref = messagesRef(familyId).document(messageId).collection("reactions").document(u)
        // current is what the caller last saw. Equal to emoji removes the reaction; anything else,
        // including null, writes or replaces it.
        if (current == emoji) ref.delete().await() else ref.set(mapOf("emoji" to emoji)).await()
    }
    // --- Tablica / kartki dla dzieci ---------------------------------------------------------
    private fun boardRef(familyId: String): CollectionReference =
        db.collection("families").document(familyId).collection("boardNotes")

    /** Kartki na tablicy wybranego dziecka (najnowsze pierwsze). */
    fun observeBoardNotes(familyId: String, childUid: String): Flow<List<BoardNote>> =
        callbackFlow {
            // Filtered by child only; the list order comes from the comparator, not the query.
            val reg = boardRef(familyId).whereEqualTo("childUid", childUid)
                .addSnapshotListener { snap, _ ->
                    val list = (snap?.documents ?: emptyList()).map { d ->
                        BoardNote(id = d.id, childUid = d.getString("childUid") ?: "",
                            text = d.getString("text") ?: "", authorName = d.getString("authorName") ?: "",
                            authorUid = d.getString("authorUid") ?: "",
                            createdAt = d.getLong("createdAt") ?: 0L)
                    }.sortedWith(BoardNotesCreatedAtDescComparator())
                    trySend(list)
                }
            awaitClose { reg.remove() }
        }

    suspend fun addBoardNote(familyId: String, childUid: String, text: String): Result<Unit> = runCatching {
        val u = auth.currentUser ?: error("Nie jesteś zalogowany")
        // The author name falls back to "Rodzic" only, with no email step as in addNote.
        boardRef(familyId).add(
            mapOf(
                "childUid" to childUid,
                "text" to text.trim(),
                "authorUid" to u.uid,
                "authorName" to (u.displayName ?: "Rodzic"),
                "createdAt" to System.currentTimeMillis()
            )
        ).await()
    }

    suspend fun deleteBoardNote(familyId: String, noteId: String): Result<Unit> = runCatching {
        boardRef(familyId).document(noteId).delete().await()
    }

    /**
     * Updates the caller's own member entry. update fails if that member document does not exist.
     */
    suspend fun setMyPhone(familyId: String, phone: String): Result<Unit> = runCatching {
        val u = auth.currentUser ?: error("Nie jesteś zalogowany")
        db.collection("families").document(familyId).collection("members").document(u.uid)
            .update("phone", phone.trim()).await()
    }

    /**
     * Same as setMyPhone but for any member uid given by the caller.
     */
    suspend fun setMemberPhone(familyId: String, memberUid: String, phone: String): Result<Unit> = runCatching {
        db.collection("families").document(familyId).collection("members").document(memberUid)
            .update("phone", phone.trim()).await()
    }

    /**
     * Writes avatar and color together so they never change separately.
     */
    suspend fun setMemberProfile(familyId: String, memberUid: String, avatar: String, color: Long): Result<Unit> = runCatching {
        db.collection("families").document(familyId).collection("members").document(memberUid).update(
            mapOf("avatar" to avatar, "color" to color)
        ).await()
    }

    /**
     * Name is trimmed; threshold is stored as given and read back as rewardThreshold in
     * observeMembers.
     */
    suspend fun setReward(familyId: String, memberUid: String, name: String, threshold: Long): Result<Unit> = runCatching {
        db.collection("families").document(familyId).collection("members").document(memberUid).update(
            mapOf("rewardName" to name.trim(), "rewardThreshold" to threshold)
        ).await()
    }

    /**
     * Fields a new member starts with; every key is present so later update calls on them succeed.
     */
    private fun memberMap(name: String?, email: String?, role: FamilyRole) = mapOf(
        "displayName" to (name ?: "Użytkownik"),
        "email" to (email ?: ""),
        "phone" to "",
        "role" to role.name,
        "points" to 0L,
        "avatar" to "",
        "color" to 0L,
        "rewardName" to "",
        "rewardThreshold" to 0L,
    )

    /**
     * The per-user mirror read by observeMyFamilies; role is stored as the enum name.
     */
    private fun indexMap(name: String, ownerUid: String, code: String, role: FamilyRole) = mapOf(
        "name" to name, "ownerUid" to ownerUid, "inviteCode" to code, "role" to role.name
    )

    /**
     * Six characters from a 32-character alphabet give 32^6 = 1,073,741,824 possible codes. The
     * alphabet is all uppercase, which matches the uppercasing in joinByCode.
     */
    private fun generateCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        // SecureRandom.nextInt(32) picks each position independently and uniformly.
        return (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }
}
