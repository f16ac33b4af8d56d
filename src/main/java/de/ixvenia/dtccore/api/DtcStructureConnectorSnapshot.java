package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable, ordered connector snapshot with a deterministic fingerprint.
 *
 * @param schemaVersion wire schema version; currently only {@value #CURRENT_SCHEMA}
 * @param providerRegistryFingerprint SHA-256 provider-registry fingerprint
 * @param targets targets sorted by unique non-null {@link Target#instanceId()}
 */
public record DtcStructureConnectorSnapshot(
        int schemaVersion,
        String providerRegistryFingerprint,
        List<Target> targets
) {
    /** The only currently supported wire schema. */
    public static final int CURRENT_SCHEMA = 1;

    /** Validates the wire version and registry fingerprint, then sorts and checks the targets. */
    public DtcStructureConnectorSnapshot {
        // Both older and newer versions are rejected, so supporting another schema means widening
        // this check.
        if (schemaVersion < CURRENT_SCHEMA || schemaVersion > CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported connector snapshot schema: " + schemaVersion);
        }
        // The stored value is whatever the helper returns, so equality and the fingerprint see the
        // checked form, not the caller's.
        providerRegistryFingerprint = DtcStructureConnectorContracts.sha256(providerRegistryFingerprint, "providerRegistryFingerprint");
        // The stored list comes from the helper, not the caller. Two snapshots built from the same
        // targets in different orders therefore compare equal and fingerprint identically.
        targets = DtcStructureConnectorContracts.sortedUnique(targets, Target::instanceId, "targets");
    }

    /** Finds a target by exact case-sensitive instance identifier. */
    public Optional<Target> target(String instanceId) {
        // The lookup key passes the same identifier check as stored ids, so it is compared in the
        // stored form. An id the constructor would reject fails here instead of silently matching
        // nothing.
        String checked = DtcStructureConnectorContracts.identifier(instanceId, "instanceId");
        // Instance ids are unique inside a snapshot, so the first match is the only one.
        return targets.stream().filter(target -> target.instanceId().equals(checked)).findFirst();
    }

    /** Counts targets whose current status is exactly {@code status}. */
    public long count(DtcStructureConnectorStatus status) {
        // A null status throws rather than counting zero.
        Objects.requireNonNull(status, "status");
        return targets.stream().filter(target -> target.status() == status).count();
    }

    /** Returns a deterministic digest over a domain-separated field sequence. */
    public String fingerprint() {
        DtcStructureConnectorContracts.Digest digest = DtcStructureConnectorContracts.digest();
        // The leading tag keeps this digest apart from other users of the same helper. The target
        // count comes before the targets, so different target lists cannot run together into the
        // same field stream.
        digest.add("dtc-structure-connector-snapshot").add(1).add(schemaVersion).add(providerRegistryFingerprint).add(targets.size());
        // Targets are already sorted, so the digest does not depend on the caller's input order.
        targets.forEach(target -> target.appendFingerprint(digest));
        return digest.finish();
    }

    /**
     * Immutable per-instance evidence and decision record.
     *
     * @param instanceId instance key, unique inside the enclosing snapshot
     * @param providerId provider identity
     * @param definitionId definition identity
     * @param structureId structure identity
     * @param targetPolicy target policy used during planning
     * @param status status governing required evidence
     * @param category planning category
     * @param dimensionId optional dimension; required together with anchor and bounds
     * @param anchor optional structure anchor
     * @param bounds optional inclusive final bounds containing the anchor and all entrances
     * @param rotation applied rotation
     * @param mirror applied mirror
     * @param entrances final entrances sorted by unique {@link Entrance#entranceId()}
     * @param allowedConnectionTypes permitted connection types
     * @param minimumSeparationBlocks non-negative minimum separation in blocks
     * @param statusDetail trimmed explanation, required to be non-blank for failure states
     */
    public record Target(
            String instanceId,
            String providerId,
            String definitionId,
            String structureId,
            DtcStructureConnectorTargetPolicy targetPolicy,
            DtcStructureConnectorStatus status,
            DtcStructureConnectorCategory category,
            Optional<String> dimensionId,
            Optional<Point> anchor,
            Optional<Bounds> bounds,
            Rotation rotation,
            Mirror mirror,
            List<Entrance> entrances,
            Set<DtcStructureConnectorConnectionType> allowedConnectionTypes,
            int minimumSeparationBlocks,
            String statusDetail
    ) {
        /** Normalizes identifiers/detail, sorts entrances, and freezes an enum set. */
        public Target {
            // Normalization runs before the geometry and status checks below, which rely on the
            // checked values.
            instanceId = DtcStructureConnectorContracts.identifier(instanceId, "instanceId");
            providerId = DtcStructureConnectorContracts.identifier(providerId, "providerId");
            definitionId = DtcStructureConnectorContracts.identifier(definitionId, "definitionId");
            structureId = DtcStructureConnectorContracts.identifier(structureId, "structureId");
            targetPolicy = Objects.requireNonNull(targetPolicy, "targetPolicy");
            status = Objects.requireNonNull(status, "status");
            category = Objects.requireNonNull(category, "category");
            // An empty Optional is allowed but a null Optional is not. A present dimension must
            // still pass the identifier check.
            dimensionId = Objects.requireNonNull(dimensionId, "dimensionId")
                    .map(value -> DtcStructureConnectorContracts.identifier(value, "dimensionId"));
            anchor = Objects.requireNonNull(anchor, "anchor");
            bounds = Objects.requireNonNull(bounds, "bounds");
            rotation = Objects.requireNonNull(rotation, "rotation");
            mirror = Objects.requireNonNull(mirror, "mirror");
            // Entrances are kept in helper order, so their fingerprint contribution is independent
            // of input order.
            entrances = DtcStructureConnectorContracts.sortedUnique(entrances, Entrance::entranceId, "entrances");
            allowedConnectionTypes = DtcStructureConnectorContracts.immutableEnumSet(
                    allowedConnectionTypes,
                    DtcStructureConnectorConnectionType.class,
                    "allowedConnectionTypes"
            );
            if (minimumSeparationBlocks < 0) {
                throw new IllegalArgumentException("minimumSeparationBlocks must not be negative");
            }
            // Trimming makes a whitespace-only detail count as empty for the failure-detail check
            // below. Padding also cannot change the fingerprint.
            statusDetail = Objects.requireNonNull(statusDetail, "statusDetail").trim();

            // Geometry is all or nothing. For example, anchor and bounds without a dimension gives
            // any=true and complete=false, and is rejected.
            boolean hasAnyGeometry = dimensionId.isPresent() || anchor.isPresent() || bounds.isPresent();
            boolean hasCompleteGeometry = dimensionId.isPresent() && anchor.isPresent() && bounds.isPresent();
            if (hasAnyGeometry != hasCompleteGeometry) {
                throw new IllegalArgumentException("dimension, anchor, and bounds must be present together");
            }
            // Without geometry, a target never has entrances and always has Rotation.NONE and
            // Mirror.NONE.
            if (!hasCompleteGeometry && !entrances.isEmpty()) {
                throw new IllegalArgumentException("entrances require final geometry");
            }
            if (!hasCompleteGeometry && (rotation != Rotation.NONE || mirror != Mirror.NONE)) {
                throw new IllegalArgumentException("rotation and mirror require final geometry");
            }
            // The bounds are inclusive and must hold the anchor and every entrance position.
            if (hasCompleteGeometry) {
                Bounds checkedBounds = bounds.orElseThrow();
                if (!checkedBounds.contains(anchor.orElseThrow())) {
                    throw new IllegalArgumentException("anchor lies outside final bounds");
                }
                for (Entrance entrance : entrances) {
                    if (!checkedBounds.contains(entrance.position())) {
                        throw new IllegalArgumentException("entrance lies outside final bounds: " + entrance.entranceId());
                    }
                }
            }

            // These statuses need a place to route to: complete geometry and at least one
            // entrance.
            boolean requiresRoutableGeometry = switch (status) {
                case DTC_REQUIRED_TARGET,
                        CONFIRMED_PREPLAN,
                        CONNECTED_ROAD,
                        CONNECTED_TRAIL,
                        REJECTED_ROUTE_CONSTRAINTS -> true;
                default -> false;
            };
            if (requiresRoutableGeometry && (!hasCompleteGeometry || entrances.isEmpty())) {
                throw new IllegalArgumentException(status + " requires final geometry and entrance");
            }
            // This status may still carry geometry, but it must not carry any entrance.
            if (status == DtcStructureConnectorStatus.UNSUPPORTED_NO_ENTRANCE && !entrances.isEmpty()) {
                throw new IllegalArgumentException("UNSUPPORTED_NO_ENTRANCE cannot contain a confirmed entrance");
            }
            // A connected status must match a permitted connection type.
            if (status == DtcStructureConnectorStatus.CONNECTED_ROAD
                    && !allowedConnectionTypes.contains(DtcStructureConnectorConnectionType.ROAD)) {
                throw new IllegalArgumentException("CONNECTED_ROAD requires ROAD permission");
            }
            if (status == DtcStructureConnectorStatus.CONNECTED_TRAIL
                    && !allowedConnectionTypes.contains(DtcStructureConnectorConnectionType.TRAIL)) {
                throw new IllegalArgumentException("CONNECTED_TRAIL requires TRAIL permission");
            }
            // Only this direction is enforced. A target under the DTC_REQUIRED policy may still
            // carry other statuses.
            if (status == DtcStructureConnectorStatus.DTC_REQUIRED_TARGET
                    && targetPolicy != DtcStructureConnectorTargetPolicy.DTC_REQUIRED) {
                throw new IllegalArgumentException("DTC_REQUIRED_TARGET requires DTC_REQUIRED policy");
            }
            // This check runs against the trimmed detail, so blank text fails.
            if (requiresFailureDetail(status) && statusDetail.isEmpty()) {
                throw new IllegalArgumentException(status + " requires an exact status detail");
            }
        }

        /**
         * REJECTED_ROUTE_CONSTRAINTS is listed here and also in the routable-geometry set, so it
         * needs both a detail and an entrance.
         */
        private static boolean requiresFailureDetail(DtcStructureConnectorStatus status) {
            return switch (status) {
                case REJECTED_ROUTE_CONSTRAINTS,
                        EXCLUDED_BY_POLICY,
                        UNSUPPORTED_LATE_PLACEMENT,
                        UNSUPPORTED_NO_ENTRANCE,
                        STALE_ADAPTER_FINGERPRINT -> true;
                default -> false;
            };
        }

        /**
         * The field order is part of the fingerprint, and reordering it changes every value.
         * Presence flags precede optional values, so an absent field cannot produce the same
         * stream as a present one.
         */
        private void appendFingerprint(DtcStructureConnectorContracts.Digest digest) {
            digest.add(instanceId).add(providerId).add(definitionId).add(structureId)
                    .add(targetPolicy).add(status).add(category)
                    .add(dimensionId.isPresent());
            dimensionId.ifPresent(digest::add);
            digest.add(anchor.isPresent());
            anchor.ifPresent(point -> point.appendFingerprint(digest));
            digest.add(bounds.isPresent());
            bounds.ifPresent(value -> value.appendFingerprint(digest));
            digest.add(rotation).add(mirror).add(entrances.size());
            entrances.forEach(entrance -> entrance.appendFingerprint(digest));
            digest.add(allowedConnectionTypes.size());
            allowedConnectionTypes.forEach(digest::add);
            digest.add(minimumSeparationBlocks).add(statusDetail);
        }
    }

    /** Exact integer block coordinate. */
    public record Point(int x, int y, int z) {
        /**
         * Coordinates are written in x, y, z order with no tag. The caller's position in the
         * sequence gives them meaning.
         */
        private void appendFingerprint(DtcStructureConnectorContracts.Digest digest) {
            digest.add(x).add(y).add(z);
        }
    }

    /** Inclusive three-dimensional bounds with minimum leq maximum on every axis. */
    public record Bounds(Point minimum, Point maximum) {
        /** Rejects inverted bounds instead of normalizing them. */
        public Bounds {
            Objects.requireNonNull(minimum, "minimum");
            Objects.requireNonNull(maximum, "maximum");
            // Equal minimum and maximum is allowed and gives a one-block box. Minimum x 5 with
            // maximum x 4 is rejected.
            if (minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("inverted connector bounds");
            }
        }

        /** Returns true when {@code point} lies inside the inclusive box on all axes. */
        public boolean contains(Point point) {
            Objects.requireNonNull(point, "point");
            // Both ends are inclusive. A box from (0,0,0) to (2,2,2) contains (2,0,1).
            return point.x() >= minimum.x() && point.x() <= maximum.x()
                    && point.y() >= minimum.y() && point.y() <= maximum.y()
                    && point.z() >= minimum.z() && point.z() <= maximum.z();
        }

        private void appendFingerprint(DtcStructureConnectorContracts.Digest digest) {
            minimum.appendFingerprint(digest);
            maximum.appendFingerprint(digest);
        }
    }

    /**
     * Final-orientation access point.
     *
     * @param entranceId unique entrance key within its target
     * @param position entrance position; it must lie inside the enclosing target bounds
     * @param outward horizontal outward face
     * @param clearWidth clear width in blocks, at least one
     * @param clearHeight clear height in blocks, at least two
     */
    public record Entrance(String entranceId, Point position, HorizontalDirection outward, int clearWidth, int clearHeight) {
        /** Requires a walkable clearance and normalizes the identity. */
        public Entrance {
            entranceId = DtcStructureConnectorContracts.identifier(entranceId, "entranceId");
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(outward, "outward");
            // The smallest accepted entrance is 1 block wide and 2 blocks high.
            if (clearWidth < 1 || clearHeight < 2) {
                throw new IllegalArgumentException("entrance is not walkable");
            }
        }

        private void appendFingerprint(DtcStructureConnectorContracts.Digest digest) {
            digest.add(entranceId);
            position.appendFingerprint(digest);
            digest.add(outward).add(clearWidth).add(clearHeight);
        }
    }

    /** A horizontal outward-face declaration. */
    public enum HorizontalDirection {
        NORTH,
        EAST,
        SOUTH,
        WEST
    }

    /** Namespace-neutral rotation declaration. */
    public enum Rotation {
        /** Unchanged orientation. */
        NONE,
        /** Quarter turn clockwise. */
        CLOCKWISE_90,
        /** Half turn. */
        CLOCKWISE_180,
        /** Quarter turn counterclockwise. */
        COUNTERCLOCKWISE_90
    }

    /** Namespace-neutral mirror declaration. */
    public enum Mirror {
        /** Unmirrored. */
        NONE,
        /** Mirrored left to right. */
        LEFT_RIGHT,
        /** Mirrored front to back. */
        FRONT_BACK
    }
}
