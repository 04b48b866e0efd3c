/*
 * Bundles the widgets and values of a course form so that Organizer.saveCourse can be called later
 * through the Organizer.SaveAction interface. The constructor only stores its thirteen arguments,
 * and run passes the other twelve, in the same order, to the stored organizer and returns that
 * call's result unchanged.
 */
package cn.obtara.liuguang.nativeapp;

import android.widget.EditText;

import org.json.JSONObject;

public final class OrganizerCourseSave implements Organizer.SaveAction {
    public final Organizer organizer;
    public final EditText name;
    /**
     * End period comes before start period here, both in the constructor and in the saveCourse
     * call, so keep all three orders matched when editing.
     */
    public final Organizer.Choice endPeriod;
    public final Organizer.Choice startPeriod;
    public final JSONObject expected;
    public final Organizer.Choice weekday;
    public final EditText weeks;
    public final int weekCount;
    public final EditText room;
    public final EditText teacher;
    public final EditText note;
    public final int[] color;
    public final Organizer.Choice ring;

    public OrganizerCourseSave(Organizer organizer, EditText name, Organizer.Choice endPeriod, Organizer.Choice startPeriod, JSONObject expected, Organizer.Choice weekday, EditText weeks, int weekCount, EditText room, EditText teacher, EditText note, int[] color, Organizer.Choice ring) {
        this.organizer = organizer;
        this.name = name;
        this.endPeriod = endPeriod;
        this.startPeriod = startPeriod;
        this.expected = expected;
        this.weekday = weekday;
        this.weeks = weeks;
        this.weekCount = weekCount;
        this.room = room;
        this.teacher = teacher;
        this.note = note;
        this.color = color;
        this.ring = ring;
    }

    @Override
    public boolean run() {
        return organizer.saveCourse(name, endPeriod, startPeriod, expected, weekday, weeks, weekCount, room, teacher, note, color, ring);
    }
}
