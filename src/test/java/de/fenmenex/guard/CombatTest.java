/*
 * Combat tests of the guard birds around one Vulture cage at Alice's position. NPCs are spawned
 * and moved, and the tests then wait on the list output and the log. They check which mobs the
 * birds target and strike, the hit cooldown, how the target rules rank (role lists, tamed, own
 * plugin, neutral, ridden mounts), immunity to player damage, and how the birds return to their
 * home slots or are lifted. The config passed to guarded is appended to FAST, so it must be empty
 * or start with ", ".
 */
package de.fenmenex.guard;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alice is #1 and the Vulture cage's birds are #2 to #4, #2 with its home slot at 2.50 67.00 0.50. */
class CombatTest {
    @BeforeEach
    void clear() throws Exception { TestServer.clear(); }

    /**
     * Waiting for spawn #4 assumes that Alice is #1 and the three birds take #2 to #4 in order.
     */
    private static TestServer guarded(String config) throws Exception {
        TestServer server = TestServer.boot(TestServer.FAST + config);
        server.cmd("player Alice 0 64 0");
        server.cmd("block Cage_Vulture 0 64 0");
        server.await("spawn #4 FenmenexGuard_Vulture", 1);
        return server;
    }

    /**
     * The match is not anchored, so an outcome may be a prefix such as "ignore (tamed".
     */
    private static String decision(String role, String outcome) {
        return Pattern.quote("[FenmenexGuard] target-check role=" + role + " -> " + outcome);
    }

    @Test
    void birdsLockOnAHostileFighterAndTheOneInRangeHitsIt() throws Exception {
        // A 1000 ms cooldown between hits from one bird.
        try (TestServer server = guarded(", \"attackIntervalMs\": 1000")) {
            // Just below #2's home slot at 2.50 67.00 0.50, so only #2 is within attack range.
            String mob = server.npc("Skeleton_Soldier", "2.5 66 0.5");
            // Splitting with limit -1 gives one part more than there are matches: 4 parts means
            // all three birds target the mob.
            server.awaitList(list -> list.split("target " + mob + "\\b", -1).length == 4);
            // 20 damage takes the mob from 100 to 80 health.
            String hit = Pattern.quote(mob + " took 20.0 PHYSICAL damage from #2 {ImpactSoundEffect=SoundEffect[soundEventIndex=0]}, health 80.0");
            server.await(hit, 1);
            assertTrue(server.log().contains("packet to Alice: SpawnParticleSystem[particleSystemId=Impact_Sword_Basic"));
            assertTrue(server.log().contains("packet to Alice: PlaySoundEvent3D[soundEventIndex=0"));
            // 500 ms is less than the 1000 ms interval, so no second hit may land yet.
            server.cmd("wait 500");
            assertEquals(1, server.count(mob + " took"), "the cooldown holds the next hit");
            // The second hit after the cooldown brings the mob to 60.
            server.await(Pattern.quote(mob + " took 20.0 PHYSICAL damage from #2 {ImpactSoundEffect=SoundEffect[soundEventIndex=0]}, health 60.0"), 1);
            assertEquals(0, server.count("damage from #[34]"), "birds out of attackRange do not hit");
            // Far beyond the default guardRadius of 20, so every bird must drop the target.
            server.cmd("move " + mob + " 100 66 0");
            server.awaitList(list -> !list.contains("target"));
        }
    }

    @Test
    void targetRulesDecideOncePerRole() throws Exception {
        // debugLogging turns on the target-check lines that decision matches.
        try (TestServer server = guarded(", \"debugLogging\": true")) {
            String near = server.npc("Skeleton_Soldier", "5 66 0");
            // At x 25 this mob is beyond the default guardRadius of 20; the one at x 5 is inside
            // it.
            String far = server.npc("Skeleton_Soldier", "25 66 0");
            for (String role : List.of("Bat_Cave", "Boar_Wild", "Horse")) server.npc(role, "-5 66 0");
            server.await(decision("Skeleton_Soldier", "ATTACK (hostile fighter)"), 1);
            server.await(decision("Bat_Cave", "ignore (hostile but cannot fight"), 1);
            server.await(decision("Boar_Wild", "ignore (attitude NEUTRAL)"), 1);
            server.await(decision("Horse", "ignore (no attitude)"), 1);
            String list = server.awaitList(l -> l.contains("target " + near));
            assertFalse(list.contains("target " + far + " "), "a mob beyond guardRadius is no target");
            // Two Skeleton_Soldier mobs, but only one decision line, so decisions are cached per
            // role.
            assertEquals(1, server.count("role=Skeleton_Soldier "), "decided once per role");
        }

        // The first server is closed; this clears its files before the role pack is written.
        TestServer.clear();
        Path roles = Files.createDirectories(Path.of("mods/TestRoles/Server/NPC/Roles"));
        Files.writeString(Path.of("mods/TestRoles/manifest.json"), "{\"Group\": \"Test\", \"Name\": \"Roles\"}");
        // A hostile role with a melee attack, whose name matches "Fenmenex*" in alwaysAttackRoles.
        Files.writeString(roles.resolve("FenmenexPet.json"), "{\"DefaultPlayerAttitude\": \"HOSTILE\", \"InteractionVars\": {\"MeleeAttack\": \"Pet_Bite\"}}");
        // Expected order of the rules: neverAttackRoles, tamed and own-plugin NPCs win over
        // alwaysAttackRoles, and alwaysAttackRoles wins over the attitude checks.
        try (TestServer server = guarded(", \"debugLogging\": true, \"attackNeutral\": true, \"neverAttackRoles\": [\"Skeleton_*\"],"
                + " \"alwaysAttackRoles\": [\"Skeleton_Soldier\", \"Bat_*\", \"Tamed_*\", \"Fenmenex*\", \"Horse\"]")) {
            for (String role : List.of("Skeleton_Soldier", "Tamed_Wolf", "FenmenexPet")) server.npc(role, "-5 66 0");
            String bat = server.npc("Bat_Cave", "-5 66 0");
            String boar = server.npc("Boar_Wild", "-5 66 0");
            String horse = server.npc("Horse", "-5 66 0");
            // Alice rides the horse, so it is a ridden mount despite the Horse entry in
            // alwaysAttackRoles.
            server.cmd("ride Alice " + horse);
            server.await(decision("Skeleton_Soldier", "ignore (neverAttackRoles)"), 1);
            server.await(decision("Tamed_Wolf", "ignore (tamed"), 1);
            server.await(decision("FenmenexPet", "ignore (own plugin NPC)"), 1);
            server.await(decision("Bat_Cave", "ATTACK (alwaysAttackRoles)"), 1);
            server.await(decision("Boar_Wild", "ATTACK (neutral fighter (attackNeutral=true))"), 1);
            server.await(decision("Horse", "ATTACK (alwaysAttackRoles)"), 1);
            // A ridden mount is never a target, so the birds share the bat and the boar.
            server.awaitList(l -> l.contains("target " + bat) && l.contains("target " + boar) && !l.contains("target " + horse + " "));
        }
    }

    @Test
    void playersCannotHurtGuardBirdsButMobsCan() throws Exception {
        try (TestServer server = guarded("")) {
            String mob = server.npc("Bat_Cave", "100 66 0");
            server.cmd("hit Alice #2 50");
            server.cmd("hit " + mob + " #2 50");
            // Alice's 50 damage is reduced to 0, while the mob's 50 damage takes the full amount.
            assertTrue(server.log().contains("#2 took 0.0 PHYSICAL damage from #1, health 100.0"), server.log());
            assertTrue(server.log().contains("#2 took 50.0 PHYSICAL damage from " + mob + ", health 50.0"), server.log());
        }
    }

    @Test
    void strayBirdIsPutBackOnItsHomeSlot() throws Exception {
        try (TestServer server = guarded("")) {
            // Far from the home slot; the bird must end up back at 2.50 67.00 0.50.
            server.cmd("move #2 60 67 0");
            server.awaitList(list -> list.contains("#2 FenmenexGuard_Vulture at 2.50 67.00 0.50"));
        }
    }

    @Test
    void birdThatHasNotMovedFor3SecondsIsLifted() throws Exception {
        try (TestServer server = guarded("")) {
            long start = System.currentTimeMillis();
            // Five blocks above the home slot at y 67.
            server.awaitList(list -> list.contains("#2 FenmenexGuard_Vulture at 2.50 72.00 0.50"));
            // 2500 ms rather than 3000 leaves room for timing slack in the scan ticks.
            assertTrue(System.currentTimeMillis() - start >= 2500);
        }
    }
}
