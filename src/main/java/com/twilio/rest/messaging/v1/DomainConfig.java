package com.twilio.rest.messaging.v1;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.twilio.base.Resource;
import com.twilio.converter.DateConverter;
import com.twilio.exception.ApiConnectionException;
import com.twilio.exception.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(
    ignoreUnknown = true
)
public class DomainConfig extends Resource {
    private static final long serialVersionUID = 156569611990403L;

    /**
     * Generate a DomainConfigFetcher object
     * 
     * @param pathDomainSid The unique string created by Twilio to identify a domain
     *                      associated with a Messaging Service.
     * @return DomainConfigFetcher capable of executing the fetch
     */
    public static DomainConfigFetcher fetcher(final String pathDomainSid) {
        return new DomainConfigFetcher(pathDomainSid);
    }

    /**
     * Generate a DomainConfigUpdater object
     * 
     * @param pathDomainSid The unique string created by Twilio to identify a domain
     *                      associated with a Messaging Service.
     * @param messagingServiceSids List of Messaging Service SIDs that share the
     *                             domain configuration.
     * @return DomainConfigUpdater capable of executing the update
     */
    public static DomainConfigUpdater updater(final String pathDomainSid,
                                              final List<String> messagingServiceSids) {
        return new DomainConfigUpdater(pathDomainSid, messagingServiceSids);
    }

    /**
     * Converts a JSON String into a DomainConfig object using the provided
     * ObjectMapper.
     * 
     * @param json Raw JSON String
     * @param objectMapper Jackson ObjectMapper
     * @return DomainConfig object represented by the provided JSON
     */
    public static DomainConfig fromJson(final String json, final ObjectMapper objectMapper) {
        // Convert all checked exceptions to Runtime
        try {
            return objectMapper.readValue(json, DomainConfig.class);
        } catch (final JsonMappingException | JsonParseException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new ApiConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Converts a JSON InputStream into a DomainConfig object using the provided
     * ObjectMapper.
     * 
     * @param json Raw JSON InputStream
     * @param objectMapper Jackson ObjectMapper
     * @return DomainConfig object represented by the provided JSON
     */
    public static DomainConfig fromJson(final InputStream json, final ObjectMapper objectMapper) {
        // Convert all checked exceptions to Runtime
        try {
            return objectMapper.readValue(json, DomainConfig.class);
        } catch (final JsonMappingException | JsonParseException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new ApiConnectionException(e.getMessage(), e);
        }
    }

    private final String domainSid;
    private final String configSid;
    private final List<String> messagingServiceSids;
    private final URI fallbackUrl;
    private final URI callbackUrl;
    private final ZonedDateTime dateCreated;
    private final ZonedDateTime dateUpdated;
    private final URI url;

    @JsonCreator
    private DomainConfig(
        @JsonProperty("domain_sid")
        final String domainSid,
        @JsonProperty("config_sid")
        final String configSid,
        @JsonProperty("messaging_service_sids")
        final List<String> messagingServiceSids,
        @JsonProperty("fallback_url")
        final URI fallbackUrl,
        @JsonProperty("callback_url")
        final URI callbackUrl,
        @JsonProperty("date_created")
        final String dateCreated,
        @JsonProperty("date_updated")
        final String dateUpdated,
        @JsonProperty("url")
        final URI url
    ) {
        this.domainSid = domainSid;
        this.configSid = configSid;
        this.messagingServiceSids = messagingServiceSids;
        this.fallbackUrl = fallbackUrl;
        this.callbackUrl = callbackUrl;
        this.dateCreated = DateConverter.iso8601DateTimeFromString(dateCreated);
        this.dateUpdated = DateConverter.iso8601DateTimeFromString(dateUpdated);
        this.url = url;
    }

    /**
     * @return The unique string created by Twilio to identify a domain associated
     *         with a Messaging Service.
     */
    public final String getDomainSid() {
        return this.domainSid;
    }

    /**
     * @return The unique string created by Twilio to identify a Domain
     *         Configuration.
     */
    public final String getConfigSid() {
        return this.configSid;
    }

    /**
     * @return List of Messaging Service SIDs that share the domain configuration.
     */
    public final List<String> getMessagingServiceSids() {
        return this.messagingServiceSids;
    }

    /**
     * @return The backup callback URL that receives Message status updates.
     */
    public final URI getFallbackUrl() {
        return this.fallbackUrl;
    }

    /**
     * @return The callback URL that receives Message status updates.
     */
    public final URI getCallbackUrl() {
        return this.callbackUrl;
    }

    /**
     * @return The date this resource was created
     */
    public final ZonedDateTime getDateCreated() {
        return this.dateCreated;
    }

    /**
     * @return The date this resource was last updated
     */
    public final ZonedDateTime getDateUpdated() {
        return this.dateUpdated;
    }

    /**
     * @return The absolute URL of the Domain Configuration resource.
     */
    public final URI getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DomainConfig other = (DomainConfig) o;

        return Objects.equals(domainSid, other.domainSid) &&
               Objects.equals(configSid, other.configSid) &&
               Objects.equals(messagingServiceSids, other.messagingServiceSids) &&
               Objects.equals(fallbackUrl, other.fallbackUrl) &&
               Objects.equals(callbackUrl, other.callbackUrl) &&
               Objects.equals(dateCreated, other.dateCreated) &&
               Objects.equals(dateUpdated, other.dateUpdated) &&
               Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainSid,
                            configSid,
                            messagingServiceSids,
                            fallbackUrl,
                            callbackUrl,
                            dateCreated,
                            dateUpdated,
                            url);
    }

    @Override
    public String toString() {
        return "DomainConfig("
               + "domainSid=" + getDomainSid()
               + ", configSid=" + getConfigSid()
               + ", messagingServiceSids=" + getMessagingServiceSids()
               + ", fallbackUrl=" + getFallbackUrl()
               + ", callbackUrl=" + getCallbackUrl()
               + ", dateCreated=" + getDateCreated()
               + ", dateUpdated=" + getDateUpdated()
               + ", url=" + getUrl()
               + ")";
    }
}
