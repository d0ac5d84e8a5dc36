/*
 * Checks the blocking rules of CallLogDatabase and its one-row-per-key inserts. blocked() stores a
 * single rule row keyed by its pattern, asks isNumberBlocked, and deletes the row in finally. Each
 * case therefore starts with no rules, even when the call throws.
 */
package com.dravilix.mobilenumbertrackermap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravilix.mobilenumbertrackermap.TrackerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(TrackerTestRunner.class)
public class CallLogDatabaseTest {

    private final CallLogDatabase db = new CallLogDatabase(RuntimeEnvironment.getApplication());

    /** Stores one rule, asks about the number, removes the rule again. */
    private boolean blocked(String rule, String pattern, String number) {
        db.insertContact("", pattern, "", "", "", "0", rule);
        try {
            return db.isNumberBlocked(number);
        } finally {
            db.deleteContact(pattern);
        }
    }

    @Test
    public void isNumberBlockedAppliesEachRuleWithItsEdges() {
        // Exactly Same matches the same number written differently, here with +1 against a
        // bracketed, spaced form.
        assertTrue(blocked("Exactly Same", "+15551234567", "(555) 123-4567"));
        assertFalse(blocked("Exactly Same", "5551234567", "5551234568"));

        assertTrue(blocked("Starts With", "555", "5551234567"));
        assertFalse(blocked("Starts With", "555", "1555000000"));
        // A pattern longer than the number does not match, whether it is compared at the start or
        // at the end.
        assertFalse(blocked("Starts With", "55512345678", "5551234"));

        assertTrue(blocked("Ends With", "4567", "5551234567"));
        assertFalse(blocked("Ends With", "4567", "5554567000"));
        assertFalse(blocked("Ends With", "0005551234567", "5551234567"));

        assertTrue(blocked("Includes", "123", "5551234567"));
        assertFalse(blocked("Includes", "999", "5551234567"));

        // the rule word in any case; an unknown word or no rule (a plain contact) never matches
        assertTrue(blocked("starts WITH", "555", "5551234567"));
        assertFalse(blocked("Contains", "123", "5551234567"));
        // With no rule the row is a plain contact, which blocks nothing; with nothing stored, no
        // number is blocked.
        assertFalse(blocked(null, "5551234567", "5551234567"));
        assertFalse(db.isNumberBlocked("5551234567"));
    }

    @Test
    public void insertContactKeepsTheFirstRowPerKeyAndHasContactNamedMatchesExactly() {
        assertTrue(db.insertContact("7", "Alice Smith", "", "", "", "0", null));
        // A second insert with id 7 returns false, and Alice Smith is kept.
        assertFalse(db.insertContact("7", "Alicia", "", "", "", "0", null));
        // without an id the name is the key: the same pattern cannot hold a second rule
        assertTrue(db.insertContact("", "555", "", "", "", "0", "Includes"));
        // A null id acts like the empty one, so 555 is again the key and the Ends With rule is
        // refused; 556 is a new key.
        assertFalse(db.insertContact(null, "555", "", "", "", "0", "Ends With"));
        assertTrue(db.insertContact("", "556", "", "", "", "0", "Ends With"));
        assertEquals(3, db.getContacts().getCount());
        assertTrue(db.hasContactNamed("Alice Smith"));
        assertFalse(db.hasContactNamed("Alicia") || db.hasContactNamed("alice smith") || db.hasContactNamed("Alice"));
    }
}
