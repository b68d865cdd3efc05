/*
 * Discount kinds, matched to server type codes by ordinal, so order matters.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

public enum DiscountType
{
    PERCENT_OFF, AMOUNT_OFF, UNIT_OFF
}
