package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;

import com.minonor.app.databinding.ActivityMainBinding;
import com.minonor.app.databinding.DialogTacticalMapBinding;
import com.minonor.app.databinding.ItemCampaignBinding;
import com.minonor.app.databinding.ItemCharacterBinding;
import com.minonor.app.databinding.ItemChatBinding;
import com.minonor.app.databinding.ItemInventoryTransactionBinding;
import com.minonor.app.databinding.ItemMemberBinding;
import com.minonor.app.databinding.ItemStoryTimelineBinding;
import com.minonor.app.databinding.ItemWorkspaceResourceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The compiled resources match R.java and every layout holds the views its binding needs.
 * A plain Application stands in for MinoNorApplication: only resources are under test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    private static LayoutInflater themedInflater() {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MinoNor);
        return LayoutInflater.from(themed);
    }

    @Test
    public void everyBindingInflatesItsLayout() {
        // bind() throws on a missing view id and casts each view to its declared class.
        LayoutInflater inflater = themedInflater();
        assertNotNull(ActivityMainBinding.inflate(inflater).getRoot());
        assertNotNull(DialogTacticalMapBinding.inflate(inflater).getRoot());
        assertNotNull(ItemCampaignBinding.inflate(inflater).getRoot());
        assertNotNull(ItemCharacterBinding.inflate(inflater).getRoot());
        assertNotNull(ItemChatBinding.inflate(inflater).getRoot());
        assertNotNull(ItemInventoryTransactionBinding.inflate(inflater).getRoot());
        assertNotNull(ItemMemberBinding.inflate(inflater).getRoot());
        assertNotNull(ItemStoryTimelineBinding.inflate(inflater).getRoot());
        assertNotNull(ItemWorkspaceResourceBinding.inflate(inflater).getRoot());
    }

    @Test
    public void rNumbersNameTheirResources() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.minonor.app:string/sign_in_amz", resources.getResourceName(R.string.sign_in_amz));
        assertEquals("activity_main", resources.getResourceEntryName(R.layout.activity_main));
        assertEquals("Theme.MinoNor", resources.getResourceEntryName(R.style.Theme_MinoNor));
        assertEquals("Sign in with Antimatter Zone", resources.getString(R.string.sign_in_amz));
    }
}
