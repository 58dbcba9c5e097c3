/*
 * Writes one message as a row of the shared "messages" table, with attachments and forwarded
 * messages packed into byte blobs and the read, failed and service states packed into a bit mask.
 * ChatCache.apply creates the table before passing the database in.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.syvitix.android.Attachment;
import com.syvitix.android.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class AddMessageAction extends MessagesAction {
    private Message message;

    public AddMessageAction(Message message) {
        this.message = message;
    }

    @Override // com.syvitix.android.cache.MessagesAction
    public void apply(SQLiteDatabase db) throws SQLiteException, IOException {
        ContentValues cv = new ContentValues();
        cv.put("mid", Integer.valueOf(this.message.id));
        cv.put("peer", Integer.valueOf(this.message.peer));
        cv.put("sender", Integer.valueOf(this.message.sender));
        cv.put("text", this.message.text);
        cv.put("time", Integer.valueOf(this.message.time));
        if (this.message.attachments != null && this.message.attachments.size() > 0) {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            // The blob starts with one byte, the low 8 bits of the count, followed by each item's
            // own serialized form. DataOutputStream writes straight into the byte buffer, so
            // toByteArray sees everything without a flush.
            boas.write(this.message.attachments.size());
            DataOutputStream dos = new DataOutputStream(boas);
            Iterator<Attachment> it = this.message.attachments.iterator();
            while (it.hasNext()) {
                Attachment a = it.next();
                if (a != null) {
                    a.serialize(dos);
                }
            }
            cv.put("attachments", boas.toByteArray());
        }
        if (this.message.fwdMessages != null && this.message.fwdMessages.size() > 0) {
            ByteArrayOutputStream boas2 = new ByteArrayOutputStream();
            boas2.write(this.message.fwdMessages.size());
            DataOutputStream dos2 = new DataOutputStream(boas2);
            Iterator<Message.FwdMessage> it2 = this.message.fwdMessages.iterator();
            while (it2.hasNext()) {
                it2.next().serialize(dos2);
            }
            cv.put("fwd", boas2.toByteArray());
        }
        // Bit 1 means unread, bit 2 means send failed and bit 4 means service message. For
        // example, an unread message that failed to send stores 3. ChatCache.get decodes the same
        // bits.
        int flags = 0;
        if (!this.message.readState) {
            flags = 0 | 1;
        }
        if (this.message.sendFailed) {
            flags |= 2;
        }
        if (this.message.isServiceMessage) {
            flags |= 4;
        }
        cv.put("flags", Integer.valueOf(flags));
        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that conflicts with an
        // existing one replaces it.
        db.insertWithOnConflict("messages", null, cv, 5);
    }
}
