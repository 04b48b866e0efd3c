/*
 * Captures a task form's widgets and choices so that Organizer.saveTask can be called later
 * through Organizer.SaveAction. The constructor stores its twelve arguments, and run passes the
 * other eleven, in constructor order, to the stored organizer and returns its boolean unchanged.
 * It holds the widgets themselves rather than their text or checked state.
 */
package cn.obtara.liuguang.nativeapp;

import android.widget.EditText;
import android.widget.Switch;

import java.util.List;

import org.json.JSONObject;

public final class OrganizerTaskSave implements Organizer.SaveAction {
    public final Organizer organizer;
    public final EditText title;
    public final Organizer.DateField due;
    public final Organizer.Choice repeat;
    public final Switch ring;
    public final Switch email;
    public final JSONObject expected;
    public final EditText note;
    public final Organizer.Choice priority;
    /**
     * The constructor stores the caller's list object itself, with no copy taken.
     */
    public final List<JSONObject> lists;
    public final Organizer.Choice listChoice;
    public final EditText subtasks;

    public OrganizerTaskSave(Organizer organizer, EditText title, Organizer.DateField due, Organizer.Choice repeat, Switch ring, Switch email, JSONObject expected, EditText note, Organizer.Choice priority, List<JSONObject> lists, Organizer.Choice listChoice, EditText subtasks) {
        this.organizer = organizer;
        this.title = title;
        this.due = due;
        this.repeat = repeat;
        this.ring = ring;
        this.email = email;
        this.expected = expected;
        this.note = note;
        this.priority = priority;
        this.lists = lists;
        this.listChoice = listChoice;
        this.subtasks = subtasks;
    }

    @Override
    public boolean run() {
        return organizer.saveTask(title, due, repeat, ring, email, expected, note, priority, lists, listChoice, subtasks);
    }
}
