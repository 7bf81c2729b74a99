/*
 * Converts a set of seventeen nullable Integer UI settings to and from a flat list so the whole
 * configuration can travel as one List. uiConfigAsArrayList writes the fields in a fixed slot
 * order, and uiConfigFromList reads the same slots back by index. The two methods share no state
 * other than that order, so adding, removing or moving a field means editing both together.
 */
package com.velteno.libterms;

import java.util.ArrayList;
import java.util.List;

public class TermsUIConfig
{

    /**
     * Fields default to null; an unset field is carried as a null list entry and comes back as
     * null.
     */
    public Integer introTitleColor;
    public Integer introTextColor;
    public Integer labelColor;

    public Integer linkButtonTextColor;
    public Integer acceptButtonTextColor;
    public Integer declineButtonTextColor;
    public Integer ageEditTextColor;
    public Integer linkTextColor;

    public Integer acceptButtonBackgroundImage;
    public Integer declineButtonBackgroundImage;
    public Integer linkButtonBackgroundImage;
    public Integer ageEditTextBackgroundImage;
    public Integer activityBackgroundImage;
    public Integer ageSeekBarProgressImage;
    public Integer ageSeekBarThumbImage;
    public Integer ageSeekBarTextColor;
    public Integer ageSeekBarTextBackgroundImage;

    public ArrayList<Integer> uiConfigAsArrayList()
    {
        // The capacity of 17 equals the exact size uiConfigFromList requires.
        ArrayList<Integer> arrayList = new ArrayList<Integer>(17);
        arrayList.add(this.introTitleColor);
        arrayList.add(this.introTextColor);
        arrayList.add(this.labelColor);

        arrayList.add(this.linkButtonTextColor);
        arrayList.add(this.acceptButtonTextColor);
        arrayList.add(this.declineButtonTextColor);
        arrayList.add(this.ageEditTextColor);

        arrayList.add(this.acceptButtonBackgroundImage);
        arrayList.add(this.declineButtonBackgroundImage);
        arrayList.add(this.linkButtonBackgroundImage);
        arrayList.add(this.ageEditTextBackgroundImage);
        arrayList.add(this.activityBackgroundImage);
        // This value takes slot 12, ahead of the progress and thumb images, which differs from the
        // field declaration order; it must stay in step with the read at slot 12.
        arrayList.add(this.ageSeekBarTextBackgroundImage);

        arrayList.add(this.ageSeekBarProgressImage);
        arrayList.add(this.ageSeekBarThumbImage);

        arrayList.add(this.ageSeekBarTextColor);

        // linkTextColor goes last, at slot 16, even though it is declared among the text colors.
        arrayList.add(this.linkTextColor);

        return arrayList;
    }

    static public TermsUIConfig uiConfigFromList(List<Integer> arrayList)
    {
        // Only the size is checked: null entries in the list pass and become null fields.
        if (arrayList == null || arrayList.size() != 17)
        {
            throw new IllegalArgumentException("Incorrect arrayList supplied");
        }

        TermsUIConfig uiConfig = new TermsUIConfig();
        // Each get uses the slot written by uiConfigAsArrayList, so a round trip restores every
        // field.
        uiConfig.introTitleColor = arrayList.get(0);
        uiConfig.introTextColor = arrayList.get(1);
        uiConfig.labelColor = arrayList.get(2);

        uiConfig.linkButtonTextColor = arrayList.get(3);
        uiConfig.acceptButtonTextColor = arrayList.get(4);
        uiConfig.declineButtonTextColor = arrayList.get(5);
        uiConfig.ageEditTextColor = arrayList.get(6);

        uiConfig.acceptButtonBackgroundImage = arrayList.get(7);
        uiConfig.declineButtonBackgroundImage = arrayList.get(8);
        uiConfig.linkButtonBackgroundImage = arrayList.get(9);
        uiConfig.ageEditTextBackgroundImage = arrayList.get(10);
        uiConfig.activityBackgroundImage = arrayList.get(11);
        uiConfig.ageSeekBarTextBackgroundImage = arrayList.get(12);

        uiConfig.ageSeekBarProgressImage = arrayList.get(13);
        uiConfig.ageSeekBarThumbImage = arrayList.get(14);

        uiConfig.ageSeekBarTextColor = arrayList.get(15);

        uiConfig.linkTextColor = arrayList.get(16);

        return uiConfig;
    }
}
