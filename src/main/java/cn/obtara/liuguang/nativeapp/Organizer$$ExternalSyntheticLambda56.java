package cn.obtara.liuguang.nativeapp;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * This save action keeps the course editor's inputs from when it was created and passes them to
 * the course-editor handler in Organizer.
 */
public final /* synthetic */ class Organizer$$ExternalSyntheticLambda56 implements Organizer.SaveAction {
    public final /* synthetic */ Organizer f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Organizer.Choice f$2;
    public final /* synthetic */ Organizer.Choice f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ Organizer.Choice f$5;
    public final /* synthetic */ EditText f$6;
    /**
     * This int is copied at creation, so later changes to its source are not seen.
     */
    public final /* synthetic */ int f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    /**
     * The array is shared, not copied, so writes made to it after creation are visible when run is
     * called.
     */
    public final /* synthetic */ int[] f$11;
    public final /* synthetic */ Organizer.Choice f$12;

    public /* synthetic */ Organizer$$ExternalSyntheticLambda56(Organizer organizer, EditText editText, Organizer.Choice choice, Organizer.Choice choice2, JSONObject jSONObject, Organizer.Choice choice3, EditText editText2, int i, EditText editText3, EditText editText4, EditText editText5, int[] iArr, Organizer.Choice choice4) {
        this.f$0 = organizer;
        this.f$1 = editText;
        this.f$2 = choice;
        this.f$3 = choice2;
        this.f$4 = jSONObject;
        this.f$5 = choice3;
        this.f$6 = editText2;
        this.f$7 = i;
        this.f$8 = editText3;
        this.f$9 = editText4;
        this.f$10 = editText5;
        this.f$11 = iArr;
        this.f$12 = choice4;
    }

    @Override // cn.obtara.liuguang.nativeapp.Organizer.SaveAction
    public final boolean run() {
        // The arguments go in captured order; the handler's boolean is the save result.
        return this.f$0._lambda$courseEditor$0$cn_obtara_liuguang_nativeapp_Organizer(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
