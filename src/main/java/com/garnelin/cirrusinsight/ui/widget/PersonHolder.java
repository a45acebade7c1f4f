package com.garnelin.cirrusinsight.ui.widget;

import com.garnelin.cirrusinsight.crm.database.Person;

/**
 * Interface that exposes the base Person object it represents.
 */
public interface PersonHolder {

    /**
     * Returns the Person that this holder stands for.
     */
    public Person getPerson();
}
