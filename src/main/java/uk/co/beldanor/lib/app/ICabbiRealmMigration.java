/*
 * Upgrades the Realm schema one step at a time up to SCHEMA_VERSION 4. Each block handles one
 * version and increments oldVersion so the next block runs, which means a version-0 file passes
 * through all four. Version 0 gains Discount and Promotion, 1 gains Referral, 2 makes the
 * Promotion and Referral string fields non-null, and 3 makes Promotion's expiration and discount
 * nullable.
 */
package uk.co.beldanor.lib.app;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

class ICabbiRealmMigration implements RealmMigration {
    /**
     * Must match the highest step below; AmberApp passes it to the Realm configuration.
     */
    final static int SCHEMA_VERSION = 4;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {

            RealmObjectSchema discountSchema = schema.create("Discount")
                    .addField("mOff", double.class)
                    .addField("mType", int.class);

            schema.create("Promotion")
                    .addField("mTitle", String.class, FieldAttribute.REQUIRED)
                    .addField("mDescription", String.class, FieldAttribute.REQUIRED)
                    .addField("mCode", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    .addField("mExpiration", Date.class)
                    .addField("mIsValid", boolean.class)
                    .addField("mType", int.class)
                    .addRealmObjectField("mDiscount", discountSchema);

            // Incrementing here lets a version-0 file fall through into the version-1 step within
            // the same call.
            oldVersion++;
        }

        if (oldVersion == 1) {
            schema.create("Referral")
                    .addField("mReferralCode", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED);
            oldVersion++;
        }

        if (oldVersion == 2) {
            RealmObjectSchema promotionSchema = schema.get("Promotion");
            if (promotionSchema != null) {
                // Each field changes only when its current nullability differs from the target, so
                // this step also works on files already in that state.
                if (promotionSchema.isNullable("mTitle")) {
                    promotionSchema.setNullable("mTitle", false);
                }
                if (promotionSchema.isNullable("mDescription")) {
                    promotionSchema.setNullable("mDescription", false);
                }
                if (promotionSchema.isNullable("mCode")) {
                    promotionSchema.setNullable("mCode", false);
                }
            }
            RealmObjectSchema referralSchema = schema.get("Referral");
            if (referralSchema != null) {
                if (referralSchema.isNullable("mReferralCode")) {
                    referralSchema.setNullable("mReferralCode", false);
                }
            }
            oldVersion++;
        }

        // Last step, so oldVersion is not incremented; no later block reads it.
        if (oldVersion == 3) {
            RealmObjectSchema promotionSchema = schema.get("Promotion");
            if (promotionSchema != null) {
                if (!promotionSchema.isNullable("mExpiration")) {
                    promotionSchema.setNullable("mExpiration", true);
                }
                if (!promotionSchema.isNullable("mDiscount")) {
                    promotionSchema.setNullable("mDiscount", true);
                }
            }
        }
    }
}
