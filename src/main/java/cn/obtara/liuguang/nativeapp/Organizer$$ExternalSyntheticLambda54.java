package cn.obtara.liuguang.nativeapp;

import android.widget.EditText;
import android.widget.Switch;

import java.util.List;

import org.json.JSONObject;

/**
 * This save action keeps the task editor's inputs from when it was created and passes them to the
 * task-editor handler in Organizer.
 */
public final /* synthetic */ class Organizer$$ExternalSyntheticLambda54 implements Organizer.SaveAction {
    public final /* synthetic */ Organizer f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Organizer.DateField f$2;
    public final /* synthetic */ Organizer.Choice f$3;
    public final /* synthetic */ Switch f$4;
    public final /* synthetic */ Switch f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ Organizer.Choice f$8;
    public final /* synthetic */ List f$9;
    public final /* synthetic */ Organizer.Choice f$10;
    public final /* synthetic */ EditText f$11;

    /**
     * The values are stored as given. Their order must match the parameter order of the Organizer
     * method called in run.
     */
    public /* synthetic */ Organizer$$ExternalSyntheticLambda54(Organizer organizer, EditText editText, Organizer.DateField dateField, Organizer.Choice choice, Switch switchR, Switch switchR2, JSONObject jSONObject, EditText editText2, Organizer.Choice choice2, List list, Organizer.Choice choice3, EditText editText3) {
        this.f$0 = organizer;
        this.f$1 = editText;
        this.f$2 = dateField;
        this.f$3 = choice;
        this.f$4 = switchR;
        this.f$5 = switchR2;
        this.f$6 = jSONObject;
        this.f$7 = editText2;
        this.f$8 = choice2;
        this.f$9 = list;
        this.f$10 = choice3;
        this.f$11 = editText3;
    }

    @Override // cn.obtara.liuguang.nativeapp.Organizer.SaveAction
    public final boolean run() {
        // The handler's boolean is returned unchanged as the save result.
        return this.f$0._lambda$taskEditor$1$cn_obtara_liuguang_nativeapp_Organizer(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
