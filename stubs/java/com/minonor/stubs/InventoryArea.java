// Stand-in for the MinoNor server's inventory transactions: requests to buy, award, transfer,
// equip or unequip items on character sheets, decided by the campaign's owners and GMs.
package com.minonor.stubs;

import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * <ul>
 * <li>{@code GET /api/v2/campaigns/{id}/inventory-transactions?limit=}: owners and GMs see
 *     every request, others their own; newest first.</li>
 * <li>{@code POST .../inventory-transactions} (Idempotency-Key): an
 *     {@code InventoryTransactionCreate} whose item, sheets and shop must be this campaign's
 *     resources of the right kinds (players may only move items onto or off their own sheets);
 *     it waits as {@code pending}.</li>
 * <li>{@code POST .../inventory-transactions/{tid}/decision}: owners and GMs approve or reject a
 *     pending request with a reason. Approval needs {@code expectedVersions} naming the current
 *     version of every affected resource (412 {@code version_conflict} otherwise) and applies it
 *     to the sheets' {@code CharacterSheetBody}: a purchase costs the item's {@code price} (or the
 *     shop's {@code prices[itemId]}) times the quantity in the named currency (409
 *     {@code insufficient_funds}), an award adds, a transfer moves (409
 *     {@code insufficient_quantity}), equip and unequip change {@code equipped}. The changed
 *     sheets' new versions are returned in {@code appliedVersions}.</li>
 * </ul>
 */
public final class InventoryArea implements Area {
    private final StandInServer server;
    private final Idempotency idempotency = new Idempotency();
    /** Guarded by the state lock. */
    private final Map<UUID, WorkspaceDtos.InventoryTransaction> transactions = new LinkedHashMap<>();

    InventoryArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        String c = "/api/v2/campaigns/{campaignId}/inventory-transactions";
        routes.get(Routes.API, c, this::list);
        routes.post(Routes.API, c, this::request);
        routes.post(Routes.API, c + "/{transactionId}/decision", this::decide);
    }

    private MockResponse list(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        int limit = exchange.intQuery("limit", 100, 1, 100);
        List<WorkspaceDtos.InventoryTransaction> result = new ArrayList<>();
        for (WorkspaceDtos.InventoryTransaction transaction : transactions.values()) {
            if (!transaction.campaignId().equals(access.campaign().id)) continue;
            if (!access.member().manager() && !transaction.requestedByMemberId().equals(access.member().id)) continue;
            result.add(transaction);
        }
        result.sort(Comparator.comparing(WorkspaceDtos.InventoryTransaction::createdAt).reversed());
        return exchange.ok(new WorkspaceDtos.InventoryTransactionList(
                new ArrayList<>(result.subList(0, Math.min(limit, result.size()))), null));
    }

    private MockResponse request(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        if (access.member().role == ApiDtos.MemberRoleDto.SPECTATOR) {
            throw ApiError.forbidden("Spectators cannot request inventory changes.");
        }
        Idempotency.requireKey(exchange);
        String scope = "inventory " + access.campaign().id;
        MockResponse replayed = idempotency.replay(exchange, scope);
        if (replayed != null) return replayed;
        WorkspaceDtos.InventoryTransactionCreate create = exchange.body(WorkspaceDtos.InventoryTransactionCreate.class);
        WorldArea world = server.area(WorldArea.class);
        UUID campaignId = access.campaign().id;
        requireKind(world.requireResource(campaignId, create.itemResourceId(), "item"), WorkspaceDtos.ResourceKind.ITEM, "item");
        WorkspaceDtos.WorkspaceResource target = requireKind(world.requireResource(campaignId, create.targetSheetId(),
                "target sheet"), WorkspaceDtos.ResourceKind.CHARACTER_SHEET, "target sheet");
        WorkspaceDtos.WorkspaceResource source = null;
        if (create.sourceSheetId() != null) {
            source = requireKind(world.requireResource(campaignId, create.sourceSheetId(), "source sheet"),
                    WorkspaceDtos.ResourceKind.CHARACTER_SHEET, "source sheet");
            if (source.id().equals(target.id())) throw ApiError.badRequest("The source and target sheets must differ.");
        }
        if (create.shopResourceId() != null) {
            requireKind(world.requireResource(campaignId, create.shopResourceId(), "shop"), WorkspaceDtos.ResourceKind.SHOP, "shop");
        }
        if (!access.member().manager()) {
            boolean own = create.action() == WorkspaceDtos.InventoryAction.TRANSFER
                    ? source != null && source.ownerMemberId().equals(access.member().id)
                    : target.ownerMemberId().equals(access.member().id);
            if (!own) throw ApiError.forbidden("Players request changes to their own character sheets only.");
        }
        Instant now = exchange.state().now();
        WorkspaceDtos.InventoryTransaction transaction = new WorkspaceDtos.InventoryTransaction(exchange.state().newId(),
                campaignId, access.member().id, create.action(), create.itemResourceId(), create.sourceSheetId(),
                create.targetSheetId(), create.shopResourceId(), create.quantity(), create.currencyKey(),
                WorkspaceDtos.InventoryStatus.PENDING, null, null, Map.of(), now, now, null);
        transactions.put(transaction.id(), transaction);
        announce(access, transaction);
        return idempotency.remember(exchange, scope, 201, transaction);
    }

    private MockResponse decide(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive().requireManager();
        WorkspaceDtos.InventoryTransaction transaction = transactions.get(exchange.uuidParam("transactionId"));
        if (transaction == null || !transaction.campaignId().equals(access.campaign().id)) {
            throw ApiError.notFound("This inventory request does not exist.");
        }
        WorkspaceDtos.InventoryTransactionDecision decision = exchange.body(WorkspaceDtos.InventoryTransactionDecision.class);
        if (transaction.status() != WorkspaceDtos.InventoryStatus.PENDING) {
            throw ApiError.conflict("already_decided", "This request was already " + transaction.status().name().toLowerCase() + ".");
        }
        Instant now = exchange.state().now();
        Map<String, Long> applied = Map.of();
        WorkspaceDtos.InventoryStatus status = WorkspaceDtos.InventoryStatus.REJECTED;
        if (decision.decision() == WorkspaceDtos.InventoryDecisionKind.APPROVE) {
            applied = apply(access, transaction, decision.expectedVersions());
            status = WorkspaceDtos.InventoryStatus.APPLIED;
        }
        WorkspaceDtos.InventoryTransaction decided = new WorkspaceDtos.InventoryTransaction(transaction.id(),
                transaction.campaignId(), transaction.requestedByMemberId(), transaction.action(),
                transaction.itemResourceId(), transaction.sourceSheetId(), transaction.targetSheetId(),
                transaction.shopResourceId(), transaction.quantity(), transaction.currencyKey(), status,
                access.user().id, decision.reason(), applied, transaction.createdAt(), now, now);
        transactions.put(decided.id(), decided);
        announce(access, decided);
        return exchange.ok(decided);
    }

    /** Applies an approved request to the sheets; returns the changed sheets' new versions. */
    private Map<String, Long> apply(CampaignArea.Access access, WorkspaceDtos.InventoryTransaction transaction,
                                    Map<UUID, Long> expected) {
        WorldArea world = server.area(WorldArea.class);
        UUID campaignId = access.campaign().id;
        Set<UUID> affected = new LinkedHashSet<>();
        affected.add(transaction.itemResourceId());
        affected.add(transaction.targetSheetId());
        if (transaction.sourceSheetId() != null) affected.add(transaction.sourceSheetId());
        if (transaction.shopResourceId() != null) affected.add(transaction.shopResourceId());
        Map<UUID, WorkspaceDtos.WorkspaceResource> current = new LinkedHashMap<>();
        for (UUID id : affected) {
            WorkspaceDtos.WorkspaceResource resource = world.requireResource(campaignId, id, "affected resource");
            Long version = expected.get(id);
            if (version == null) {
                throw new ApiError(428, "precondition_required",
                        "Approval needs the version of every affected resource (" + resource.title() + " is missing).");
            }
            if (version != resource.version()) throw ApiError.versionConflict(resource.version());
            current.put(id, resource);
        }
        UUID itemId = transaction.itemResourceId();
        long quantity = transaction.quantity();
        WorkspaceDtos.WorkspaceResource targetResource = current.get(transaction.targetSheetId());
        WorkspaceDtos.CharacterSheetBody target = sheet(world, targetResource);
        Map<UUID, WorkspaceDtos.CharacterSheetBody> changed = new LinkedHashMap<>();
        switch (transaction.action()) {
            case PURCHASE -> {
                long price = price(current.get(itemId), transaction.shopResourceId() == null ? null
                        : current.get(transaction.shopResourceId()));
                long cost;
                try {
                    cost = Math.multiplyExact(price, quantity);
                } catch (ArithmeticException overflow) {
                    throw ApiError.conflict("insufficient_funds", "The purchase costs more than any purse holds.");
                }
                Map<String, Long> currencies = new LinkedHashMap<>(target.currencies());
                long balance = currencies.getOrDefault(transaction.currencyKey(), 0L);
                if (balance < cost) {
                    throw ApiError.conflict("insufficient_funds", targetResource.title() + " has " + balance + " "
                            + transaction.currencyKey() + " but the purchase costs " + cost + ".");
                }
                if (cost > 0 || currencies.containsKey(transaction.currencyKey())) {
                    currencies.put(transaction.currencyKey(), balance - cost);
                }
                changed.put(targetResource.id(), withInventory(with(target, currencies), itemId, quantity));
            }
            case AWARD -> changed.put(targetResource.id(), withInventory(target, itemId, quantity));
            case TRANSFER -> {
                WorkspaceDtos.WorkspaceResource sourceResource = current.get(transaction.sourceSheetId());
                WorkspaceDtos.CharacterSheetBody source = sheet(world, sourceResource);
                long held = held(source, itemId);
                if (held < quantity) {
                    throw ApiError.conflict("insufficient_quantity", sourceResource.title() + " holds " + held
                            + " of this item, not " + quantity + ".");
                }
                changed.put(sourceResource.id(), withInventory(source, itemId, -quantity));
                changed.put(targetResource.id(), withInventory(target, itemId, quantity));
            }
            case EQUIP, UNEQUIP -> {
                if (held(target, itemId) < 1) {
                    throw ApiError.conflict("insufficient_quantity", targetResource.title() + " does not hold this item.");
                }
                List<UUID> equipped = new ArrayList<>(target.equipped());
                equipped.remove(itemId);
                if (transaction.action() == WorkspaceDtos.InventoryAction.EQUIP) equipped.add(itemId);
                List<WorkspaceDtos.SheetInventoryEntry> inventory = new ArrayList<>();
                for (WorkspaceDtos.SheetInventoryEntry entry : target.inventory()) {
                    inventory.add(entry.itemId().equals(itemId) ? new WorkspaceDtos.SheetInventoryEntry(itemId,
                            entry.quantity(), transaction.action() == WorkspaceDtos.InventoryAction.EQUIP) : entry);
                }
                changed.put(targetResource.id(), new WorkspaceDtos.CharacterSheetBody(target.templateResourceId(),
                        target.values(), target.textValues(), target.booleanValues(), target.formulas(), target.currencies(),
                        inventory, equipped, target.systemData()));
            }
        }
        Map<String, Long> applied = new LinkedHashMap<>();
        for (Map.Entry<UUID, WorkspaceDtos.CharacterSheetBody> entry : changed.entrySet()) {
            WorkspaceDtos.WorkspaceResource updated = world.replaceBody(current.get(entry.getKey()), entry.getValue(),
                    access.user().id, "body");
            applied.put(updated.id().toString(), updated.version());
        }
        return applied;
    }

    private static WorkspaceDtos.WorkspaceResource requireKind(WorkspaceDtos.WorkspaceResource resource,
                                                              WorkspaceDtos.ResourceKind kind, String what) {
        if (resource.kind() != kind) {
            throw ApiError.badRequest("The " + what + " must be a " + kind.name().toLowerCase().replace('_', ' ') + ".");
        }
        return resource;
    }

    private static WorkspaceDtos.CharacterSheetBody sheet(WorldArea world, WorkspaceDtos.WorkspaceResource resource) {
        return world.convert(resource.body(), WorkspaceDtos.CharacterSheetBody.class, "character sheet");
    }

    /** The unit price: the shop's {@code prices[itemId]} when it lists one, else the item's {@code price}, else 0. */
    private static long price(WorkspaceDtos.WorkspaceResource item, WorkspaceDtos.WorkspaceResource shop) {
        if (shop != null && shop.body().get("prices") instanceof Map<?, ?> prices
                && prices.get(item.id().toString()) instanceof Number listed) {
            return Math.max(0, listed.longValue());
        }
        return item.body().get("price") instanceof Number price ? Math.max(0, price.longValue()) : 0;
    }

    private static long held(WorkspaceDtos.CharacterSheetBody sheet, UUID itemId) {
        return sheet.inventory().stream().filter(entry -> entry.itemId().equals(itemId))
                .mapToLong(WorkspaceDtos.SheetInventoryEntry::quantity).sum();
    }

    private static WorkspaceDtos.CharacterSheetBody with(WorkspaceDtos.CharacterSheetBody sheet, Map<String, Long> currencies) {
        return new WorkspaceDtos.CharacterSheetBody(sheet.templateResourceId(), sheet.values(), sheet.textValues(),
                sheet.booleanValues(), sheet.formulas(), currencies, sheet.inventory(), sheet.equipped(), sheet.systemData());
    }

    /** The sheet with {@code delta} more of the item (an entry reaching 0 is kept, unequipped). */
    private static WorkspaceDtos.CharacterSheetBody withInventory(WorkspaceDtos.CharacterSheetBody sheet, UUID itemId,
                                                                 long delta) {
        List<WorkspaceDtos.SheetInventoryEntry> inventory = new ArrayList<>();
        boolean found = false;
        for (WorkspaceDtos.SheetInventoryEntry entry : sheet.inventory()) {
            if (entry.itemId().equals(itemId)) {
                long quantity = entry.quantity() + delta;
                if (quantity > 1_000_000_000L) throw ApiError.conflict("inventory_full", "A sheet holds at most 1,000,000,000 of an item.");
                inventory.add(new WorkspaceDtos.SheetInventoryEntry(itemId, quantity, quantity > 0 && entry.equipped()));
                found = true;
            } else {
                inventory.add(entry);
            }
        }
        if (!found) inventory.add(new WorkspaceDtos.SheetInventoryEntry(itemId, Math.max(0, delta), false));
        List<UUID> equipped = new ArrayList<>(sheet.equipped());
        if (inventory.stream().noneMatch(entry -> entry.itemId().equals(itemId) && entry.quantity() > 0)) {
            equipped.remove(itemId);
        }
        return new WorkspaceDtos.CharacterSheetBody(sheet.templateResourceId(), sheet.values(), sheet.textValues(),
                sheet.booleanValues(), sheet.formulas(), sheet.currencies(), inventory, equipped, sheet.systemData());
    }

    private void announce(CampaignArea.Access access, WorkspaceDtos.InventoryTransaction transaction) {
        // The protocol has no inventory resource type: the request is announced on its item.
        WorkspaceDtos.WorkspaceResource item = server.area(WorldArea.class)
                .requireResource(access.campaign().id, transaction.itemResourceId(), "item");
        server.area(CampaignRealtimeArea.class).invalidate(access.campaign().id, RealtimeMessages.ResourceType.ITEM,
                item.id(), item.version(), List.of("inventoryTransactions"), access.user().id);
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Every request of the campaign, newest first. */
    public List<WorkspaceDtos.InventoryTransaction> transactions(UUID campaignId) {
        synchronized (server.state()) {
            List<WorkspaceDtos.InventoryTransaction> result = new ArrayList<>();
            for (WorkspaceDtos.InventoryTransaction transaction : transactions.values()) {
                if (transaction.campaignId().equals(campaignId)) result.add(transaction);
            }
            result.sort(Comparator.comparing(WorkspaceDtos.InventoryTransaction::createdAt).reversed());
            return result;
        }
    }
}
