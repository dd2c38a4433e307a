package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.EnvoyRobe;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DustChargeBuff extends Buff {

	// Charges the Dust ability slot:
	//   * Non-Wanderer users: after the cooldown one random base form becomes ready; using it
	//     restarts the cooldown.
	//   * Dust Wanderer: every cooldown completion pushes one form into a FIFO combo queue, up to
	//     WANDERER_MAX_STACK held. Once the queue grows past the finisher threshold, its last
	//     form is SCYTHE.
	//   * Dust Strider: sand gains are mirrored into the CrochetStriderBuff deck.

	public static final int MAX_COOLDOWN = 240;
	public static final int MIN_WANDERER_COOLDOWN = 30;
	public static final int WANDERER_MAX_STACK = 9;
	public static final int SCYTHE_FINISHER_THRESHOLD = 6;
	public static final int WEAVE_CD_REDUCTION_PER_PT = 30;

	public enum Form {
		NONE,
		SHORT_SWORD,
		RAPIER,
		BRIDGE,
		WAR_HAMMER,
		SCYTHE,
		FORGED_BLADE,
		GREAT_CONE,
		CHAIN,
		DUST_UMBRELLA;

		public String title() {
			return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase());
		}

		public String title(boolean umbrellaClosed) {
			return title(umbrellaClosed, false);
		}

		public String title(boolean umbrellaClosed, boolean evolved) {
			if (this == DUST_UMBRELLA) {
				return Messages.get(DustChargeBuff.class, umbrellaClosed ? "form_dust_umbrella_closed" : "form_dust_umbrella_open");
			}
			if (evolved && (this == SHORT_SWORD || this == RAPIER || this == BRIDGE || this == WAR_HAMMER)) {
				return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase() + "_evolved");
			}
			return title();
		}

		public String shortDesc() {
			return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase() + "_desc");
		}

		public String shortDesc(boolean umbrellaClosed) {
			return shortDesc(umbrellaClosed, false);
		}

		public String shortDesc(boolean umbrellaClosed, boolean evolved) {
			if (this == DUST_UMBRELLA) {
				return Messages.get(DustChargeBuff.class, umbrellaClosed
						? "form_dust_umbrella_closed_desc" : "form_dust_umbrella_open_desc");
			}
			if (evolved && (this == SHORT_SWORD || this == RAPIER || this == BRIDGE || this == WAR_HAMMER)) {
				return Messages.get(DustChargeBuff.class, "form_" + name().toLowerCase() + "_evolved_desc");
			}
			return shortDesc();
		}
	}

	private static final Form[] BASE_POOL = new Form[]{
			Form.SHORT_SWORD, Form.RAPIER, Form.BRIDGE, Form.WAR_HAMMER
	};

	// Wanderer pool = BASE_POOL + the Wanderer-only forms.
	private static final Form[] WANDERER_POOL = new Form[]{
			Form.SHORT_SWORD, Form.RAPIER, Form.BRIDGE, Form.WAR_HAMMER,
			Form.SCYTHE, Form.FORGED_BLADE, Form.GREAT_CONE,
			Form.CHAIN, Form.DUST_UMBRELLA
	};

	private static final Form[] WANDERER_NON_SCYTHE_POOL = new Form[]{
			Form.SHORT_SWORD, Form.RAPIER, Form.BRIDGE, Form.WAR_HAMMER,
			Form.FORGED_BLADE, Form.GREAT_CONE,
			Form.CHAIN, Form.DUST_UMBRELLA
	};

	// Remaining turns of the currently running charge. A form is queued when it reaches 0.
	private float cooldownLeft;
	// Pre-rolled stack. Index 0 is always the active form (next to consume).
	private final ArrayList<Form> queuedForms;
	// Number of umbrella uses; its parity decides whether the next umbrella is closed or open.
	private int umbrellaUseCount;

	private static final String COOLDOWN_LEFT = "cooldown_left";
	private static final String ACTIVE_FORM = "active_form";
	private static final String QUEUED_FORMS = "queued_forms";
	private static final String UMBRELLA_USE_COUNT = "umbrella_use_count";

	{
		type = buffType.POSITIVE;
		revivePersists = true;
		cooldownLeft = 0;
		queuedForms = new ArrayList<>();
		umbrellaUseCount = 0;
	}

	/** Whether a hero can use the Dust ability slot. */
	public static boolean canUseDustCharge(Hero hero) {
		// A null hero cannot use the slot, so getOrAttach returns null for it.
		if (hero == null) return false;
		if (hero.heroClass == HeroClass.EI_V) return true;
		if (hero.subClass == HeroSubClass.DUST_WANDERER) return true;
		if (hero.subClass == HeroSubClass.DUST_STRIDER) return true;
		return Trait.hasTrait(hero, DustManipulationTrait.class);
	}

	/**
	 * Convenience accessor: gates on {@link #canUseDustCharge(Hero)}. Returns null when the hero
	 * cannot use dust.
	 */
	public static DustChargeBuff getOrAttach(Hero hero) {
		if (!canUseDustCharge(hero)) return null;
		DustChargeBuff b = hero.buff(DustChargeBuff.class);
		if (b == null) {
			b = Buff.affect(hero, DustChargeBuff.class);
			// A freshly attached buff starts ready with one form, without a popup.
			b.rollReadyForm(false);
		}
		return b;
	}

	public boolean isDustWanderer() {
		if (!(target instanceof Hero)) return false;
		return ((Hero) target).subClass == HeroSubClass.DUST_WANDERER;
	}

	public boolean isDustStrider() {
		if (!(target instanceof Hero)) return false;
		return ((Hero) target).subClass == HeroSubClass.DUST_STRIDER;
	}

	public int availableDustSand() {
		if (isReady()) return MAX_COOLDOWN;
		// Uses the rounded-up cooldown. cooldownLeft 100.2 gives ceil 101, so 139 sand.
		return Math.max(0, Math.min(MAX_COOLDOWN, MAX_COOLDOWN - cooldownTurns()));
	}

	private void notifyQuickslotIfStrider() {
		if (isDustStrider()) Item.updateQuickslot();
	}

	public boolean spendDustSand(int cost) {
		if (cost <= 0) return true;
		int avail = availableDustSand();
		if (avail < cost) return false;
		// Spending while ready discards every queued form and starts a cooldown equal to the cost.
		// For example, if the hero is ready (240 sand) and spends 50, the queue is cleared and
		// cooldownLeft becomes 50.
		if (isReady()) {
			queuedForms.clear();
			cooldownLeft = cost;
		} else {
			// Sand is the complement of the cooldown. cooldownLeft 100 (140 sand) plus cost 50
			// gives 150 (90 sand). Passing the avail check keeps the sum near MAX_COOLDOWN; the
			// min is a guard.
			cooldownLeft = Math.min(MAX_COOLDOWN, cooldownLeft + cost);
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
		return true;
	}

	private Hero ownerHero() {
		return target instanceof Hero ? (Hero) target : null;
	}

	/**
	 * Cooldown for the given number of held stacks. Wanderers follow a logistic curve that grows
	 * with the stack count, reduced by Talent.WANDERER_T3_3; everyone else uses MAX_COOLDOWN.
	 */
	public static int cooldownForStack(int heldStacks, Hero hero) {
		int cd;
		if (hero == null || hero.subClass != HeroSubClass.DUST_WANDERER) {
			// Non-wanderer: only one charge is held, so the count doesn't affect the CD.
			cd = MAX_COOLDOWN;
		} else {
			int k = Math.max(0, heldStacks);
			// CD = 140 + 850/(1+exp(-(k-6.1))), minus the talent reduction, floored at MIN_WANDERER_COOLDOWN.
			double base = 140.0 + 850.0 / (1.0 + Math.exp(-(k - 6.1)));
			int pts = hero.pointsInTalent(Talent.WANDERER_T3_3);
			int reduced = (int) Math.round(base) - 30 * pts;
			cd = Math.max(MIN_WANDERER_COOLDOWN, reduced);
		}
		// Envoy Robe shortens every cooldown by 25%.
		if (EnvoyRobe.isActiveOn(hero)) {
			// The 30-turn floor applies here to non-Wanderers too; MAX_COOLDOWN becomes round(240
			// * 0.75) = 180. A Wanderer at 52 becomes 39.
			cd = Math.max(MIN_WANDERER_COOLDOWN, Math.round(cd * 0.75f));
		}
		return cd;
	}

	/** CD cap for the queue size CURRENTLY HELD. Does not include a form pending CD completion. */
	public int currentMaxCooldown() {
		return cooldownForStack(queuedForms.size(), ownerHero());
	}

	/** Queue size at which SCYTHE is rolled as the combo finisher. */
	public int scytheFinisherThreshold() {
		Hero h = ownerHero();
		int pts = (h != null && h.subClass == HeroSubClass.DUST_WANDERER)
				? h.pointsInTalent(Talent.WANDERER_T3_3)
				: 0;
		// Each talent point brings the finisher one stack earlier, never below 3 stacks.
		return Math.max(3, SCYTHE_FINISHER_THRESHOLD - pts);
	}

	public void onTalentChanged() {
		// Clamp the running cooldown to the new cap.
		int cap = currentMaxCooldown();
		// A lower cap from new talent points must not leave a longer cooldown running than the cap
		// allows.
		if (cooldownLeft > cap) cooldownLeft = cap;
		enforceComboFinisherRule();
		BuffIndicator.refreshHero();
	}

	public int maxStack() {
		return isDustWanderer() ? WANDERER_MAX_STACK : 1;
	}

	public boolean isReady() {
		return !queuedForms.isEmpty();
	}

	public int queuedCount() {
		return queuedForms.size();
	}

	public List<Form> queuedForms() {
		// Returns a snapshot; callers cannot change the queue through it.
		return Collections.unmodifiableList(new ArrayList<>(queuedForms));
	}

	public Form activeForm() {
		return queuedForms.isEmpty() ? Form.NONE : queuedForms.get(0);
	}

	public boolean isNextUmbrellaClosed() {
		return umbrellaUseCount % 2 == 0;
	}

	public int umbrellaUseCount() {
		return umbrellaUseCount;
	}

	// Returns whether this umbrella use is closed and advances the closed/open parity.
	public boolean consumeUmbrellaClosed() {
		boolean closed = isNextUmbrellaClosed();
		umbrellaUseCount++;
		BuffIndicator.refreshHero();
		return closed;
	}

	public int cooldownTurns() {
		// Rounds up, so a fractional 0.5 left still shows as 1 turn.
		return Math.max(0, (int) Math.ceil(cooldownLeft));
	}

	public boolean inDustGas() {
		return target != null
				&& DustGas.isInDustGas(target.pos);
	}

	public void onSubclassChanged() {
		int cap = currentMaxCooldown();
		// Only restarts when charging is stopped or over the new cap. A running cooldown within
		// the cap keeps its progress.
		if (queuedForms.size() < maxStack() && (cooldownLeft <= 0 || cooldownLeft > cap)) {
			cooldownLeft = cap;
		}
		enforceComboFinisherRule();
		BuffIndicator.refreshHero();
	}

	public void rollReadyForm(boolean announce) {
		Form rolled = rollNextForm();
		enqueueForm(rolled, announce);
	}

	private Form rollNextForm() {
		if (!isDustWanderer()) {
			return Random.element(BASE_POOL);
		}
		int threshold = scytheFinisherThreshold();
		// When the queue is exactly at the threshold, the form that pushes it past the threshold
		// is always SCYTHE, so the finisher lands at the tail.
		if (queuedForms.size() == threshold) return Form.SCYTHE;

		boolean hasScythe = queuedForms.contains(Form.SCYTHE);
		// Once SCYTHE is queued or the queue is past the threshold, SCYTHE is left out of the
		// draw, so only one finisher is rolled.
		Form[] pool = (queuedForms.size() > threshold || hasScythe)
				? WANDERER_NON_SCYTHE_POOL
				: WANDERER_POOL;
		// The form being rolled ends up ahead of a tail SCYTHE in that case, so it is compared
		// against the form just before SCYTHE rather than SCYTHE itself.
		Form prev = queuedForms.isEmpty() ? Form.NONE
				: (queuedForms.size() > threshold
				&& queuedForms.get(queuedForms.size() - 1) == Form.SCYTHE
				&& queuedForms.size() >= 2
				? queuedForms.get(queuedForms.size() - 2)
				: queuedForms.get(queuedForms.size() - 1));
		Form rolled = Random.element(pool);
		int tries = 0;
		// At most six draws in total; a repeat of prev is still possible after the fifth reroll.
		while (tries < 5 && rolled == prev) {
			rolled = Random.element(pool);
			tries++;
		}
		return rolled;
	}

	/**
	 * Push a form into the combo queue. Caller is responsible for picking the form. For
	 * non-Wanderer the queue replaces (size 1 always). Optionally shows the gain popup.
	 */
	public void enqueueForm(Form form, boolean announce) {
		if (form == null || form == Form.NONE) return;
		if (!isDustWanderer()) {
			queuedForms.clear();
			queuedForms.add(form);
			// Non-Wanderers hold one form with no cooldown running; charging resumes only when
			// consumeForm restarts it.
			cooldownLeft = 0;
		} else {
			int threshold = scytheFinisherThreshold();
			// Drop the oldest form when full.
			if (queuedForms.size() >= WANDERER_MAX_STACK) {
				// Index 0 is the active form, so a full Wanderer queue loses its next-to-fire form
				// here.
				queuedForms.remove(0);
			}
			// Past the threshold with SCYTHE at the tail, the new form goes ahead of it so the
			// finisher stays last.
			if (queuedForms.size() > threshold
					&& queuedForms.get(queuedForms.size() - 1) == Form.SCYTHE) {
				queuedForms.add(queuedForms.size() - 1, form);
			} else {
				queuedForms.add(form);
			}
			// When this add pushes the size past the threshold, the tail is overwritten with
			// SCYTHE, whatever form the caller passed.
			enforceComboFinisherRule();
			// At 9 stacks, CD pauses; below 9, immediately chain the next CD.
			cooldownLeft = queuedForms.size() < WANDERER_MAX_STACK ? currentMaxCooldown() : 0f;
		}
		if (announce && target != null && target.sprite != null) {
			// This names the tail. When the new form was slotted ahead of SCYTHE, the popup shows
			// SCYTHE.
			Form shown = queuedForms.get(queuedForms.size() - 1);
			String popupTitle = shown.title(isNextUmbrellaClosed());
			if (queuedForms.size() > 1) {
				target.sprite.showStatus(0x00FF00,
						Messages.get(this, "ready_stack_popup", popupTitle, queuedForms.size()));
			} else {
				target.sprite.showStatus(0x00FF00,
						Messages.get(this, "ready_popup", popupTitle));
			}
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
	}

	/**
	 * Afterward, a queue longer than the threshold always ends in SCYTHE. Shorter queues are left
	 * untouched.
	 */
	public void enforceComboFinisherRule() {
		if (queuedForms.size() > scytheFinisherThreshold()) {
			queuedForms.set(queuedForms.size() - 1, Form.SCYTHE);
		}
	}

	/** Subtract turns from the current running CD. */
	public void reduceCooldown(int turns) {
		if (turns <= 0) return;
		// Mirror outside-source sand into the Strider deck.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) strider.mirrorExternalSandGain(turns);
		}
		if (queuedForms.size() >= maxStack()) {
			// full — stop charging until a form is consumed
			notifyQuickslotIfStrider();
			return;
		}
		// Dust gas doubles the reduction.
		int eff = inDustGas() ? turns * 2 : turns;
		// With no cooldown running, the reduction is taken from a fresh cap. For example, 20 turns
		// in dust gas from a cap of 142 leaves 102.
		if (cooldownLeft <= 0) cooldownLeft = currentMaxCooldown();
		cooldownLeft = Math.max(0, cooldownLeft - eff);
		if (cooldownLeft <= 0) {
			rollReadyForm(true);
		} else {
			BuffIndicator.refreshHero();
			notifyQuickslotIfStrider();
		}
	}

	/** Grants a charge immediately. */
	public void refreshNow() {
		// Mirror the refill to the Strider deck.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) strider.mirrorExternalSandGain(MAX_COOLDOWN);
		}
		if (isDustWanderer()) {
			// At full stacks, replace the head form with a random non-SCYTHE pool entry.
			if (queuedForms.size() < WANDERER_MAX_STACK) {
				rollReadyForm(true);
			} else {
				// Only the head is rerolled. The tail SCYTHE and the queue length stay as they
				// were.
				queuedForms.set(0, Random.element(WANDERER_NON_SCYTHE_POOL));
				enforceComboFinisherRule();
				BuffIndicator.refreshHero();
			}
		} else {
			rollReadyForm(true);
		}
	}

	/** Pop the head of the queue and return it. If the queue now has room, the CD restarts
	 *  (or is clamped to the current cap). */
	public Form consumeForm() {
		if (queuedForms.isEmpty()) return Form.NONE;
		Form used = queuedForms.remove(0);
		// Resume CD if we're below cap and CD was frozen at 0 (full stack mode).
		if (queuedForms.size() < maxStack()) {
			int cap = currentMaxCooldown();
			// A cooldown of 0 means charging was paused, so it restarts at the cap. A running one
			// is only clamped, since the cap drops with fewer stacks held. For example, consuming
			// from 9 held restarts at the 8-held cap, about 879 without talents.
			if (cooldownLeft <= 0 || cooldownLeft > cap) {
				cooldownLeft = cap;
			}
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
		return used;
	}

	/** Replace the queue wholesale. If the queue is below max after the replacement, CD
	 *  restarts so sand resumes building. */
	public void setQueuedForms(List<Form> forms) {
		queuedForms.clear();
		if (forms != null) {
			for (Form f : forms) {
				// Null and NONE entries are skipped, and anything past maxStack is dropped. A
				// non-Wanderer therefore keeps only the first valid form.
				if (f != null && f != Form.NONE && queuedForms.size() < maxStack()) {
					queuedForms.add(f);
				}
			}
		}
		enforceComboFinisherRule();
		if (queuedForms.size() < maxStack()) {
			int cap = currentMaxCooldown();
			if (cooldownLeft <= 0 || cooldownLeft > cap) {
				cooldownLeft = cap;
			}
		} else if (queuedForms.size() >= maxStack()) {
			cooldownLeft = 0;
		}
		BuffIndicator.refreshHero();
		notifyQuickslotIfStrider();
	}

	@Override
	public boolean act() {
		// Returns without spend(TICK) because the buff is already detached.
		if (target instanceof Hero && !canUseDustCharge((Hero) target)) {
			detach();
			BuffIndicator.refreshHero();
			return true;
		}
		boolean changed = false;
		if (queuedForms.size() < maxStack()) {
			// An empty queue with no cooldown (e.g. right after restore) gets a form silently,
			// without a popup.
			if (cooldownLeft <= 0 && queuedForms.isEmpty()) {
				rollReadyForm(false);
				changed = true;
			} else if (cooldownLeft > 0) {
				// DustGas tiles double the rate sand recharges.
				float step = inDustGas() ? 2f : 1f;
				cooldownLeft = Math.max(0, cooldownLeft - step);
				changed = true;
				if (cooldownLeft <= 0) {
					rollReadyForm(true);
				}
			} else {
				// Stack has room but no CD is running: start a new one.
				cooldownLeft = currentMaxCooldown();
				changed = true;
			}
		}
		// Keep the Strider's quickslot display in sync with the charge.
		if (changed) notifyQuickslotIfStrider();
		spend(TICK);
		return true;
	}

	@Override
	public int icon() {
		if (target instanceof Hero && !canUseDustCharge((Hero) target)) {
			return 127;
		}
		// Ready icon while a form is queued, charging icon otherwise.
		return isReady() ? 45 : 7;
	}

	public static int spriteIndexFor(Form form, boolean umbrellaClosed) {
		return spriteIndexFor(form, umbrellaClosed, false);
	}

	public static int spriteIndexFor(Form form, boolean umbrellaClosed, boolean evolved) {
		if (form == null) return 56;
		switch (form) {
			case SHORT_SWORD:
				return evolved ? 69 : 57;
			case RAPIER:
				return evolved ? 70 : 58;
			case BRIDGE:
				return evolved ? 71 : 59;
			case WAR_HAMMER:
				return evolved ? 72 : 60;
			case SCYTHE:
				return 63;
			case FORGED_BLADE:
				return 64;
			case GREAT_CONE:
				return 65;
			case CHAIN:
				return 66;
			case DUST_UMBRELLA:
				return umbrellaClosed ? 67 : 68;
		}
		return 56;
	}

	public int activeSpriteIndex() {
		if (!isReady()) return 56;
		Form front = activeForm();
		return spriteIndexFor(front, isNextUmbrellaClosed(), isFormEvolvedForOwner(front));
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, activeSpriteIndex());
	}

	@Override
	public float iconFadePercent() {
		if (isReady()) return 0;
		// Flooring the divisor at 1 keeps a zero cap from dividing by zero.
		float maxCd = Math.max(1, currentMaxCooldown());
		return Math.min(1f, Math.max(0f, cooldownLeft / maxCd));
	}

	@Override
	public String iconTextDisplay() {
		// Striders show their deck's sand instead of the cooldown.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				// Phase indicator takes priority over the sand count.
				if (strider.stage() == CrochetStriderBuff.Stage.THREAD_LAID) return "S1";
				if (strider.stage() == CrochetStriderBuff.Stage.NEEDLE_LODGED) return "S2";
				return Integer.toString(strider.dustSand());
			}
		}
		if (isReady()) {
			if (queuedForms.size() > 1) {
				return "x" + queuedForms.size();
			}
			return "";
		}
		return Integer.toString(cooldownTurns());
	}

	// Whether the owning hero has evolved this form; false without a hero target.
	private boolean isFormEvolvedForOwner(Form form) {
		if (!(target instanceof Hero)) return false;
		return DustManipulationTrait.isFormEvolved((Hero) target, form);
	}

	@Override
	public String toString() {
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				// In either needle phase, the strider name takes priority.
				if (strider.stage() == CrochetStriderBuff.Stage.THREAD_LAID) {
					return Messages.get(this, "name_strider_thread", strider.dustSand());
				}
				if (strider.stage() == CrochetStriderBuff.Stage.NEEDLE_LODGED) {
					return Messages.get(this, "name_strider_needle", strider.dustSand());
				}
			}
		}
		if (isReady()) {
			Form front = activeForm();
			String frontTitle = front.title(isNextUmbrellaClosed(), isFormEvolvedForOwner(front));
			if (queuedForms.size() > 1) {
				return Messages.get(this, "name_stack", frontTitle, queuedForms.size());
			}
			return Messages.get(this, "name_ready", frontTitle);
		}
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		StringBuilder sb = new StringBuilder();
		if (!isReady()) {
			sb.append(Messages.get(this, "desc_cooldown", cooldownTurns()));
		} else {
			boolean closed = isNextUmbrellaClosed();
			Form front = activeForm();
			boolean evolved = isFormEvolvedForOwner(front);
			sb.append(Messages.get(this, "desc_ready",
					front.title(closed, evolved),
					front.shortDesc(closed, evolved)));
		}
		// Dust Strider: show the current stage and sand reading.
		if (isDustStrider() && target instanceof Hero) {
			CrochetStriderBuff strider = ((Hero) target).buff(CrochetStriderBuff.class);
			if (strider != null) {
				String stageKey = strider.stage() == CrochetStriderBuff.Stage.THREAD_LAID
						? "desc_strider_thread"
						: strider.stage() == CrochetStriderBuff.Stage.NEEDLE_LODGED
						? "desc_strider_needle"
						: "desc_strider_idle";
				sb.append("\n\n").append(Messages.get(this, stageKey,
						strider.dustSand(),
						MAX_COOLDOWN));
			}
		} else if (isDustWanderer() && isReady()) {
			// List every held form in fire order. Skipped when only one form is queued.
			if (queuedForms.size() > 1) {
				sb.append("\n\n").append(Messages.get(this, "desc_combo_header",
						queuedForms.size(), scytheFinisherThreshold()));
				// Track the umbrella parity along the queue so each umbrella row gets the right
				// Closed/Open label. Increment only when an umbrella appears.
				int umbParity = umbrellaUseCount;
				for (int i = 0; i < queuedForms.size(); i++) {
					Form f = queuedForms.get(i);
					// Parity is read before the increment, so each umbrella row shows the state
					// that consumeUmbrellaClosed would report when it fires.
					boolean fClosed = (umbParity % 2 == 0);
					if (f == Form.DUST_UMBRELLA) {
						umbParity += 1;
					}
					sb.append("\n").append(i + 1).append(". ").append(f.title(fClosed, isFormEvolvedForOwner(f)));
					if (i == queuedForms.size() - 1
							&& queuedForms.size() > scytheFinisherThreshold()
							&& f == Form.SCYTHE) {
						sb.append(" ").append(Messages.get(this, "desc_finisher_tag"));
					}
				}
			}
			// Countdown to the next stack.
			if (queuedForms.size() < WANDERER_MAX_STACK && cooldownLeft > 0) {
				sb.append("\n\n").append(Messages.get(this, "desc_next_stack", cooldownTurns()));
			}
		}
		if (inDustGas()) {
			sb.append("\n\n").append(Messages.get(this, "desc_dust_gas_bonus"));
		}
		return sb.toString();
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(COOLDOWN_LEFT, cooldownLeft);
		bundle.put(UMBRELLA_USE_COUNT, umbrellaUseCount);
		String[] arr = new String[queuedForms.size()];
		for (int i = 0; i < queuedForms.size(); i++) arr[i] = queuedForms.get(i).name();
		bundle.put(QUEUED_FORMS, arr);
		// Keep backwards-compat field for older saves of single-form
		bundle.put(ACTIVE_FORM, activeForm().name());
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		cooldownLeft = bundle.getFloat(COOLDOWN_LEFT);
		umbrellaUseCount = bundle.getInt(UMBRELLA_USE_COUNT);
		queuedForms.clear();
		// The queue array takes priority; the single active form is the fallback. Unknown names
		// make valueOf throw and are skipped. The restored queue is not trimmed to maxStack and
		// not passed through the finisher rule.
		if (bundle.contains(QUEUED_FORMS)) {
			String[] arr = bundle.getStringArray(QUEUED_FORMS);
			if (arr != null) {
				for (String name : arr) {
					try {
						Form f = Form.valueOf(name);
						if (f != Form.NONE) queuedForms.add(f);
					} catch (Exception ignored) {
					}
				}
			}
		} else if (bundle.contains(ACTIVE_FORM)) {
			try {
				Form f = Form.valueOf(bundle.getString(ACTIVE_FORM));
				if (f != Form.NONE) queuedForms.add(f);
			} catch (Exception ignored) {
			}
		}
	}
}
