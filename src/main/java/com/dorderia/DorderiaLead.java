/*
 * Collects lead profile fields in a JSON object under fixed key names. Each named setter stores
 * through putField. putField cuts a value to its first 200 characters and uses putOpt, so a null
 * value stores nothing and leaves any earlier value for that key in place. setEmail validates
 * first and throws MktoException on rejection. setCustomField applies the same truncation to any
 * key the caller chooses.
 */
package com.dorderia;

import com.dorderia.errors.MktoException;

import dorderia.util.DorderiaUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class DorderiaLead extends JSONObject
{
    /**
     * The KEY_ constants are the JSON names the setters write; callers can read values back with
     * them or pass them to setCustomField.
     */
    public static final String KEY_TWITTER = "twitterId";

    public static final String KEY_FACEBOOK = "facebookId";

    public static final String KEY_EMAIL = "email";

    public static final String KEY_FIRST_NAME = "firstName";

    public static final String KEY_LAST_NAME = "lastName";

    public static final String KEY_ADDRESS = "address";

    public static final String KEY_CITY = "city";

    public static final String KEY_STATE = "state";

    public static final String KEY_COUNTRY = "country";

    public static final String KEY_POSTAL_CODE = "postalCode";

    public static final String KEY_LINKEDIN = "linkedinId";

    public static final String KEY_LEAD_SOURCE = "leadSource";

    public static final String KEY_GENDER = "gender";

    public static final String KEY_BIRTHDAY = "dateOfBirth";

    public final static String KEY_FACEBOOK_PROFILE_URL = "facebookProfileURL";

    public final static String KEY_FACEBOOK_PROFILE_PIC = "facebookPhotoURL";

    /**
     * Puts a field value, truncating values longer than 200 characters
     */
    private void putField(String fieldName, String fieldValue)
    {
        // Example: a 250-character value keeps characters 0 to 199 and logs the truncation; a
        // value of 200 characters or fewer is stored whole.
        if (fieldValue != null && fieldValue.length() > 200)
        {
            fieldValue = fieldValue.substring(0, 200);
            DorderiaUtils.logError("Truncating field " + fieldName + " to 200 characters");
        }
        try
        {
            // putOpt skips a null value, so setting null never clears a field already present.
            this.putOpt(fieldName, fieldValue);
        }
        catch (JSONException e)
        {
            DorderiaUtils.logError("Value for Field " + fieldName + " is a non-finite number.");
        }
    }

    /**
     * Same truncation and storage as putField, for any key; a custom name equal to a KEY_ constant
     * overwrites that field.
     */
    public void setCustomField(String fieldName, String fieldValue)
    {
        if (fieldValue != null && fieldValue.length() > 200)
        {
            fieldValue = fieldValue.substring(0, 200);
            DorderiaUtils.logError("Truncating field " + fieldName + " to 200 characters");
        }
        try
        {
            this.putOpt(fieldName, fieldValue);
        }
        catch (JSONException e)
        {
            DorderiaUtils.logError("Value for Field " + fieldName + " is a non-finite number.");
        }
    }

    public void setFirstName(String firstName)
    {
        putField(KEY_FIRST_NAME, firstName);
    }

    public void setLastName(String lastName)
    {
        putField(KEY_LAST_NAME, lastName);
    }

    public void setAddress(String address)
    {
        putField(KEY_ADDRESS, address);
    }

    public void setCity(String city)
    {
        putField(KEY_CITY, city);
    }

    public void setState(String state)
    {
        putField(KEY_STATE, state);
    }

    public void setCountry(String country)
    {
        putField(KEY_COUNTRY, country);
    }

    public void setPostalCode(String postalCode)
    {
        putField(KEY_POSTAL_CODE, postalCode);
    }

    public void setGender(String gender)
    {
        putField(KEY_GENDER, gender);
    }

    /**
     * @throws MktoException if the email address is invalid
     */
    public void setEmail(String email) throws MktoException
    {
        // Validation runs before storage, so a rejected address throws and leaves any previously
        // stored email unchanged.
        if (DorderiaUtils.isValidEmail(email))
        {
            putField(KEY_EMAIL, email);
        }
        else
        {
            throw new MktoException("Invalid email address");
        }

    }

    public void setTwitterId(String twitterId)
    {
        putField(KEY_TWITTER, twitterId);
    }

    public void setFacebookId(String facebookId)
    {
        putField(KEY_FACEBOOK, facebookId);
    }

    public void setLinkedinId(String linkedinId)
    {
        putField(KEY_LINKEDIN, linkedinId);
    }

    public void setLeadSource(String leadSource)
    {
        putField(KEY_LEAD_SOURCE, leadSource);
    }

    /**
     * Stored as given under "dateOfBirth"; no date format is checked here.
     */
    public void setBirthDay(String dateOfBirth)
    {
        putField(KEY_BIRTHDAY, dateOfBirth);
    }

    /**
     * URLs go through the same 200-character cut, so a longer URL is stored truncated.
     */
    public void setFacebookProfileURL(String url)
    {
        putField(KEY_FACEBOOK_PROFILE_URL, url);
    }

    public void setFacebookProfilePicURL(String imageURL)
    {
        putField(KEY_FACEBOOK_PROFILE_PIC, imageURL);
    }

}
