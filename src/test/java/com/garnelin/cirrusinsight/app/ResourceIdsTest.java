package com.garnelin.cirrusinsight.app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.garnelin.cirrusinsight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ids that the code holds as numbers resolve to their names in the built resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void pinnedIdsKeepTheirValuesAndNames() {
        assertEquals(2131296527, R.id.container);
        assertEquals(unnamed.ViewIds.container, R.id.container);
        assertEquals("container", RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(unnamed.ViewIds.container));
        assertEquals(unnamed.DrawableIds.abc_ab_share_pack_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha);
    }
}
