// Stand-in for the MinoNor server's community library: public browse, submissions and revisions,
// moderator review (curation), entry reports and their decisions, and /me/advanced (moderator access).
package com.minonor.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * The community calls of {@code MinoNorApi} (all v2):
 * <ul>
 * <li>{@code GET /public/community?limit&search} (no sign-in): approved entries at
 *     their published version, with the SHA-256 of the published manifest;</li>
 * <li>{@code POST /community/submissions} submits a new entry for review (draft, submitted);
 *     {@code POST /community/{id}/revisions} (owner) submits a newer version of it;
 *     {@code GET /community/mine} lists the caller's entries;</li>
 * <li>moderators (admin users): {@code GET /community/submissions} is the review queue;
 *     {@code POST /community/{id}/curation} (recent MFA) approves, rejects, unlists, relists or
 *     takes down; {@code GET /community/reports} lists reports and
 *     {@code POST /community/reports/{id}/decision} (recent MFA) reviews, resolves or dismisses;</li>
 * <li>{@code POST /community/{id}/reports} reports a public entry;</li>
 * <li>{@code GET /me/advanced}: {@code available} is whether the caller may moderate.</li>
 * </ul>
 */
public final class CommunityArea implements Area {
    private final StandInServer server;
    private final ObjectMapper canonical;

    // Guarded by the state lock.
    private final Map<UUID, EntryRecord> entries = new LinkedHashMap<>();
    private final Map<UUID, ReportRecord> reports = new LinkedHashMap<>();

    CommunityArea(StandInServer server) {
        this.server = server;
        this.canonical = server.mapper().copy().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    }

    @Override
    public void register(Routes routes) {
        String v2 = "/api/v2";
        routes.get(Routes.API, v2 + "/public/community", this::browse);
        routes.get(Routes.API, v2 + "/community/mine", this::mine);
        routes.get(Routes.API, v2 + "/community/submissions", this::queue);
        routes.post(Routes.API, v2 + "/community/submissions", this::submit);
        routes.get(Routes.API, v2 + "/community/reports", this::listReports);
        routes.post(Routes.API, v2 + "/community/reports/{reportId}/decision", this::decideReport);
        routes.post(Routes.API, v2 + "/community/{entryId}/revisions", this::revise);
        routes.post(Routes.API, v2 + "/community/{entryId}/curation", this::curate);
        routes.post(Routes.API, v2 + "/community/{entryId}/reports", this::report);
        routes.get(Routes.API, v2 + "/me/advanced", this::advanced);
    }

    // ---------------------------------------------------------------- records

    private record Published(UUID versionId, String version, String digest, Instant publishedAt,
                             WorkspaceDtos.CommunitySubmission submission) {}

    private static final class EntryRecord {
        final UUID id;
        final UUID ownerId;
        WorkspaceDtos.CommunitySubmission latest;
        WorkspaceDtos.CommunitySubmission pending;
        Published published;
        WorkspaceDtos.CommunityPublicationStatus publication = WorkspaceDtos.CommunityPublicationStatus.DRAFT;
        WorkspaceDtos.CommunityReviewStatus review = WorkspaceDtos.CommunityReviewStatus.SUBMITTED;
        String lastCurationReason;
        Instant updatedAt;

        EntryRecord(UUID id, UUID ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }

        WorkspaceDtos.CommunityEntry dto() {
            return new WorkspaceDtos.CommunityEntry(id, latest.title(), latest.summary(), latest.contentType(),
                    latest.language(), latest.accessibilityNotes(), publication, review, latest.version(),
                    published == null ? null : published.versionId(), updatedAt);
        }

        boolean isPublic() {
            return publication == WorkspaceDtos.CommunityPublicationStatus.APPROVED && published != null;
        }

        WorkspaceDtos.PublicCommunityEntry publicDto() {
            WorkspaceDtos.CommunitySubmission shown = published.submission();
            return new WorkspaceDtos.PublicCommunityEntry(id, shown.title(), shown.summary(), shown.contentType(),
                    shown.language(), shown.accessibilityNotes(), published.versionId(), published.version(),
                    published.digest(), published.publishedAt());
        }
    }

    private static final class ReportRecord {
        final UUID id;
        final UUID entryId;
        final UUID reporterId;
        final WorkspaceDtos.CommunityReportCategory category;
        final String details;
        final Instant createdAt;
        String status = "open";
        String resolutionReason;
        Instant resolvedAt;

        ReportRecord(UUID id, UUID entryId, UUID reporterId, WorkspaceDtos.CommunityReportCategory category,
                     String details, Instant createdAt) {
            this.id = id;
            this.entryId = entryId;
            this.reporterId = reporterId;
            this.category = category;
            this.details = details;
            this.createdAt = createdAt;
        }

        WorkspaceDtos.CommunityReportAdmin adminDto() {
            return new WorkspaceDtos.CommunityReportAdmin(id, entryId, category, status, createdAt, details,
                    resolutionReason, resolvedAt);
        }
    }

    // ---------------------------------------------------------------- public and own entries

    private MockResponse browse(Exchange exchange) {
        int limit = exchange.intQuery("limit", 20, 1, 50);
        String search = exchange.query("search");
        String wanted = search == null || search.isBlank() ? null : search.trim().toLowerCase(Locale.ROOT);
        List<EntryRecord> visible = new ArrayList<>();
        for (EntryRecord entry : entries.values()) {
            if (!entry.isPublic()) continue;
            WorkspaceDtos.CommunitySubmission shown = entry.published.submission();
            if (wanted != null && !shown.title().toLowerCase(Locale.ROOT).contains(wanted)
                    && !shown.summary().toLowerCase(Locale.ROOT).contains(wanted)) continue;
            visible.add(entry);
        }
        visible.sort(Comparator.comparing((EntryRecord e) -> e.published.publishedAt()).reversed());
        List<WorkspaceDtos.PublicCommunityEntry> page = new ArrayList<>();
        for (EntryRecord entry : visible) {
            if (page.size() == limit) break;
            page.add(entry.publicDto());
        }
        return exchange.ok(new WorkspaceDtos.PublicCommunityEntryList(page, null));
    }

    private MockResponse mine(Exchange exchange) {
        StandInState.User user = exchange.user();
        int limit = exchange.intQuery("limit", 50, 1, 100);
        List<EntryRecord> own = new ArrayList<>();
        for (EntryRecord entry : entries.values()) if (entry.ownerId.equals(user.id)) own.add(entry);
        own.sort(Comparator.comparing((EntryRecord e) -> e.updatedAt).reversed());
        return exchange.ok(new WorkspaceDtos.CommunityEntryList(page(own, limit), null));
    }

    private static List<WorkspaceDtos.CommunityEntry> page(List<EntryRecord> list, int limit) {
        List<WorkspaceDtos.CommunityEntry> page = new ArrayList<>();
        for (EntryRecord entry : list) {
            if (page.size() == limit) break;
            page.add(entry.dto());
        }
        return page;
    }

    private MockResponse submit(Exchange exchange) {
        StandInState.User user = exchange.user();
        WorkspaceDtos.CommunitySubmission submission = exchange.body(WorkspaceDtos.CommunitySubmission.class);
        EntryRecord entry = new EntryRecord(exchange.state().newId(), user.id);
        entry.latest = submission;
        entry.pending = submission;
        entry.updatedAt = exchange.state().now();
        entries.put(entry.id, entry);
        return exchange.created(entry.dto());
    }

    private EntryRecord entryOf(Exchange exchange) {
        EntryRecord entry = entries.get(exchange.uuidParam("entryId"));
        if (entry == null) throw ApiError.notFound("That community entry is not known.");
        return entry;
    }

    private MockResponse revise(Exchange exchange) {
        StandInState.User user = exchange.user();
        EntryRecord entry = entryOf(exchange);
        if (!entry.ownerId.equals(user.id)) throw ApiError.forbidden("Only the submitter can revise this entry.");
        if (entry.publication == WorkspaceDtos.CommunityPublicationStatus.TAKEN_DOWN) {
            throw ApiError.conflict("entry_taken_down", "This entry was taken down and cannot be revised.");
        }
        WorkspaceDtos.CommunitySubmission submission = exchange.body(WorkspaceDtos.CommunitySubmission.class);
        if (entry.published != null && compareVersions(submission.version(), entry.published.version()) <= 0) {
            throw ApiError.conflict("version_not_newer", "A revision needs a version newer than "
                    + entry.published.version() + ".");
        }
        if (submission.contentType() != entry.latest.contentType()) {
            throw ApiError.conflict("content_type_changed", "A revision keeps the entry's content type.");
        }
        entry.latest = submission;
        entry.pending = submission;
        entry.review = WorkspaceDtos.CommunityReviewStatus.SUBMITTED;
        entry.updatedAt = exchange.state().now();
        return exchange.created(entry.dto());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = new java.math.BigInteger(x[i]).compareTo(new java.math.BigInteger(y[i]));
            if (c != 0) return c;
        }
        return 0;
    }

    // ---------------------------------------------------------------- moderation

    private static StandInState.User moderator(Exchange exchange) {
        StandInState.User user = exchange.user();
        if (!user.admin) throw ApiError.forbidden("Only MinoNor moderators can review the community library.");
        return user;
    }

    private static StandInState.User moderatorWithRecentMfa(Exchange exchange) {
        moderator(exchange);
        return exchange.userWithRecentMfa();
    }

    private MockResponse advanced(Exchange exchange) {
        StandInState.User user = exchange.user();
        return exchange.ok(new WorkspaceDtos.AdvancedStatus(user.admin, exchange.state().now(), "1.1.2",
                exchange.state().newId()));
    }

    private MockResponse queue(Exchange exchange) {
        moderator(exchange);
        int limit = exchange.intQuery("limit", 50, 1, 100);
        List<EntryRecord> waiting = new ArrayList<>();
        for (EntryRecord entry : entries.values()) {
            if (entry.review == WorkspaceDtos.CommunityReviewStatus.SUBMITTED) waiting.add(entry);
        }
        waiting.sort(Comparator.comparing((EntryRecord e) -> e.updatedAt));
        return exchange.ok(new WorkspaceDtos.CommunityEntryList(page(waiting, limit), null));
    }

    private MockResponse curate(Exchange exchange) {
        moderatorWithRecentMfa(exchange);
        EntryRecord entry = entryOf(exchange);
        WorkspaceDtos.CommunityCuration curation = exchange.body(WorkspaceDtos.CommunityCuration.class);
        Instant now = exchange.state().now();
        switch (curation.action()) {
            case APPROVE -> {
                requireSubmitted(entry);
                if (entry.publication == WorkspaceDtos.CommunityPublicationStatus.TAKEN_DOWN) {
                    throw ApiError.conflict("entry_taken_down", "This entry was taken down.");
                }
                WorkspaceDtos.CommunitySubmission approved = entry.pending;
                entry.published = new Published(exchange.state().newId(), approved.version(),
                        digest(approved.manifest()), now, approved);
                entry.pending = null;
                entry.review = WorkspaceDtos.CommunityReviewStatus.NONE;
                if (entry.publication == WorkspaceDtos.CommunityPublicationStatus.DRAFT) {
                    entry.publication = WorkspaceDtos.CommunityPublicationStatus.APPROVED;
                }
            }
            case REJECT -> {
                requireSubmitted(entry);
                entry.pending = null;
                entry.review = WorkspaceDtos.CommunityReviewStatus.REJECTED;
            }
            case UNLIST -> {
                if (entry.publication != WorkspaceDtos.CommunityPublicationStatus.APPROVED) {
                    throw ApiError.conflict("not_listed", "Only a listed entry can be unlisted.");
                }
                entry.publication = WorkspaceDtos.CommunityPublicationStatus.UNLISTED;
            }
            case RELIST -> {
                if (entry.publication != WorkspaceDtos.CommunityPublicationStatus.UNLISTED) {
                    throw ApiError.conflict("not_unlisted", "Only an unlisted entry can be listed again.");
                }
                entry.publication = WorkspaceDtos.CommunityPublicationStatus.APPROVED;
            }
            case TAKE_DOWN -> {
                if (entry.publication == WorkspaceDtos.CommunityPublicationStatus.TAKEN_DOWN) {
                    throw ApiError.conflict("entry_taken_down", "This entry was already taken down.");
                }
                entry.publication = WorkspaceDtos.CommunityPublicationStatus.TAKEN_DOWN;
                entry.pending = null;
                if (entry.review == WorkspaceDtos.CommunityReviewStatus.SUBMITTED) {
                    entry.review = WorkspaceDtos.CommunityReviewStatus.NONE;
                }
            }
        }
        entry.lastCurationReason = curation.reason();
        entry.updatedAt = now;
        return exchange.ok(entry.dto());
    }

    private static void requireSubmitted(EntryRecord entry) {
        if (entry.review != WorkspaceDtos.CommunityReviewStatus.SUBMITTED || entry.pending == null) {
            throw ApiError.conflict("not_submitted", "This entry has no submission waiting for review.");
        }
    }

    private String digest(Map<String, Object> manifest) {
        try {
            return WorldArea.sha256(canonical.writeValueAsBytes(manifest));
        } catch (JsonProcessingException failure) {
            throw new IllegalStateException("manifest could not be written", failure);
        }
    }

    // ---------------------------------------------------------------- reports

    private MockResponse report(Exchange exchange) {
        StandInState.User user = exchange.user();
        EntryRecord entry = entryOf(exchange);
        if (!entry.isPublic()) throw ApiError.notFound("That community entry is not public.");
        WorkspaceDtos.CommunityReportCreate request = exchange.body(WorkspaceDtos.CommunityReportCreate.class);
        ReportRecord report = new ReportRecord(exchange.state().newId(), entry.id, user.id, request.category(),
                request.details(), exchange.state().now());
        reports.put(report.id, report);
        return exchange.created(new WorkspaceDtos.CommunityReport(report.id, report.entryId, report.category,
                report.status, report.createdAt));
    }

    private MockResponse listReports(Exchange exchange) {
        moderator(exchange);
        int limit = exchange.intQuery("limit", 50, 1, 100);
        List<ReportRecord> all = new ArrayList<>(reports.values());
        all.sort(Comparator.comparing((ReportRecord r) -> r.createdAt).reversed());
        List<WorkspaceDtos.CommunityReportAdmin> page = new ArrayList<>();
        for (ReportRecord report : all) {
            if (page.size() == limit) break;
            page.add(report.adminDto());
        }
        return exchange.ok(new WorkspaceDtos.CommunityReportList(page, null));
    }

    private MockResponse decideReport(Exchange exchange) {
        moderatorWithRecentMfa(exchange);
        ReportRecord report = reports.get(exchange.uuidParam("reportId"));
        if (report == null) throw ApiError.notFound("That community report is not known.");
        if (report.resolvedAt != null) {
            throw ApiError.conflict("report_closed", "This report was already " + report.status + ".");
        }
        WorkspaceDtos.CommunityReportDecision decision = exchange.body(WorkspaceDtos.CommunityReportDecision.class);
        report.resolutionReason = decision.reason();
        switch (decision.action()) {
            case REVIEW -> report.status = "reviewing";
            case RESOLVE -> {
                report.status = "resolved";
                report.resolvedAt = exchange.state().now();
            }
            case DISMISS -> {
                report.status = "dismissed";
                report.resolvedAt = exchange.state().now();
            }
        }
        return exchange.ok(report.adminDto());
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Every entry as its owner sees it, oldest first. */
    public List<WorkspaceDtos.CommunityEntry> entries() {
        synchronized (server.state()) {
            return entries.values().stream().map(EntryRecord::dto).toList();
        }
    }

    /** The entry with this title (latest submission), if any. */
    public Optional<WorkspaceDtos.CommunityEntry> entryTitled(String title) {
        synchronized (server.state()) {
            return entries.values().stream().filter(e -> e.latest.title().equals(title)).map(EntryRecord::dto)
                    .findFirst();
        }
    }

    /** The manifest of the submission most recently sent for the entry. */
    public Map<String, Object> submittedManifest(UUID entryId) {
        synchronized (server.state()) {
            return entries.get(entryId).latest.manifest();
        }
    }

    /** Every report with its moderator view, oldest first. */
    public List<WorkspaceDtos.CommunityReportAdmin> reports() {
        synchronized (server.state()) {
            return reports.values().stream().map(ReportRecord::adminDto).toList();
        }
    }
}
