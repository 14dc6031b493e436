/*
 * Immutable value holder for one campaign row: an id, a campaign number and an active flag.
 * Equality, hashing and the readable string are all built from those same three fields, so rows
 * that are equal also hash alike.
 */
package app.db;

/**
 * Row of the {@code Campaigns} table.
 */
public final class Campaign {

    public final int id;
    public final int campaignId;
    public final boolean isActive;

    public Campaign(int id, int campaignId, boolean isActive) {
        this.id = id;
        this.campaignId = campaignId;
        this.isActive = isActive;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Campaign)) {
            return false;
        } else {
            Campaign that = (Campaign) other;
            if (this.id != that.id) {
                return false;
            } else if (this.campaignId != that.campaignId) {
                return false;
            } else {
                return this.isActive == that.isActive;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Folds the three fields as ((id*31 + campaignId)*31) + hash(isActive). For example, id 1,
        // campaignId 2 and true give (31+2)*31 + 1231 = 2254.
        int result = Integer.hashCode(this.id);
        result = (result * 31 + Integer.hashCode(this.campaignId)) * 31;
        return Boolean.hashCode(this.isActive) + result;
    }

    @Override
    public final String toString() {
        return "Campaign(id=" + this.id + ", campaignId=" + this.campaignId + ", isActive=" + this.isActive + ")";
    }
}
