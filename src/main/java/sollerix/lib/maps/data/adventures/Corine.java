/*
 * Maps numeric land-cover ids to a string resource, a colour and a texture drawable. The first
 * digit of the id groups the entries. Entries given a colour of 0 take the default colour of their
 * id range from color(). fromInt turns a stored id back into an entry.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

public enum Corine {
	/**
	 * Dummy has the only negative id and its own explicit colour.
	 */
	Dummy(-1, R.string.corine_0, 0xCF482E00, 0),
	/**
	 * None is also what fromInt returns for an unknown id. Its colour of 0 is replaced by the
	 * default for ids below 200.
	 */
	None(0, R.string.corine_0, 0x0, 0),
	ContinuousResidentialArea(111, R.string.corine_111, 0x0, R.drawable.ic_corine_111),
	DiscontinuousResidentialArea(112, R.string.corine_112, 0x0, R.drawable.ic_corine_112),
	IndustrialOrCommercialArea(121, R.string.corine_121, 0x0, R.drawable.ic_corine_121),
	RoadRailNetworksAndAssociatedLand(122, R.string.corine_122, 0x0, R.drawable.ic_corine_122),
	PortArea(123, R.string.corine_123, 0x0, R.drawable.ic_corine_123),
	Airport(124, R.string.corine_124, 0x0, R.drawable.ic_corine_124),

	MineralExtractionSites(131, R.string.corine_131, 0x0, R.drawable.ic_corine_131),
	LandfillWaste(132, R.string.corine_132, 0x0, R.drawable.ic_corine_132),
	ConstructionSites(133, R.string.corine_133, 0x0, R.drawable.ic_corine_133),
	UrbanGreenAreas(141, R.string.corine_141, 0x0, R.drawable.ic_corine_141),
	SportAndLeisureFacilities(142, R.string.corine_142, 0x0, R.drawable.ic_corine_142),
	ArchaeologicalSites(143, R.string.corine_143, 0x0, R.drawable.ic_corine_143),

	NonIrrigatedArableLand(211, R.string.corine_211, 0x0, R.drawable.ic_corine_211),
	PermanentlyIrrigatedLand(212, R.string.corine_212, 0x0, R.drawable.ic_corine_212),
	RiceFields(213, R.string.corine_213, 0x0, R.drawable.ic_corine_213),

	Vineyards(221, R.string.corine_221, 0x0, R.drawable.ic_corine_221),
	FruitTreesAndBerriesPlantations(222, R.string.corine_222, 0x0, R.drawable.ic_corine_222),
	OliveGroves(223, R.string.corine_223, 0x0, R.drawable.ic_corine_223),

	Grassland(231, R.string.corine_231, 0x0, R.drawable.ic_corine_231),

	AnnualCropsAssociatedWithPermanentCrops(241, R.string.corine_241, 0x0, R.drawable.ic_corine_241),
	ComplexFarmingSystems(242, R.string.corine_242, 0x0, R.drawable.ic_corine_242),
	LandCoveredMostlyByAgricultureWithSignificantAreasOfNaturalVegetation(243, R.string.corine_243, 0x0, R.drawable.ic_corine_243),
	RuralForestAreas(244, R.string.corine_244, 0x0, R.drawable.ic_corine_244),

	BroadleavedForest(311, R.string.corine_311, 0x0, R.drawable.ic_corine_311),
	ConiferousForest(312, R.string.corine_312, 0x0, R.drawable.ic_corine_312),
	MixedForest(313, R.string.corine_313, 0x0, R.drawable.ic_corine_313),

	NaturalPastures(321, R.string.corine_321, 0x0, R.drawable.ic_corine_321),
	MoorsAndHeathland(322, R.string.corine_322, 0x0, R.drawable.ic_corine_322),
	SclerophyllousVegetation(323, R.string.corine_323, 0x0, R.drawable.ic_corine_323),
	TransitionalWoodlandShrub(324, R.string.corine_324, 0x0, R.drawable.ic_corine_324),

	SandBeachesDunes(331, R.string.corine_331, 0xFFFFF94E, R.drawable.ic_corine_311),
	Rocks(332, R.string.corine_332, 0xFFD1D9D6, R.drawable.ic_corine_332),
	AreasWithSparseVegetation(333, R.string.corine_333, 0xFFD9AC3C, R.drawable.ic_corine_333),
	BurntAreas(334, R.string.corine_334, 0xFFAB3D3D, R.drawable.ic_corine_334),
	GlaciersAndPerpetualSnow(335, R.string.corine_335, 0xFFFFFFFF, R.drawable.ic_corine_335),

	InlandMarshes(411, R.string.corine_411, 0x0, R.drawable.ic_corine_411),
	Peatlands(412, R.string.corine_412, 0x0, R.drawable.ic_corine_412),

	CoastalMarshes(421, R.string.corine_421, 0x0, R.drawable.ic_corine_421),
	SaltPit(422, R.string.corine_422, 0x0, R.drawable.ic_corine_422),
	TidalAreas(423, R.string.corine_423, 0x0, R.drawable.ic_corine_423),

	WaterFlows(511, R.string.corine_511, 0x0, R.drawable.ic_corine_511),
	WaterCollections(512, R.string.corine_512, 0x0, R.drawable.ic_corine_512),

	CoastalLagoons(521, R.string.corine_521, 0x0, R.drawable.ic_corine_521),
	Estuaries(522, R.string.corine_522, 0x0, R.drawable.ic_corine_522),
	SeaAndOcean(523, R.string.corine_523, 0x0, R.drawable.ic_corine_523);

	private int id;
	private int textId;
	private int color;
	private int textureId;

	private Corine(int id, int textId, int color, int textureId) {
		this.id = id;
		this.textId = textId;
		// 0 means: use the default color of the id's group
		this.color = color == 0 ? color(id) : color;
		this.textureId = textureId;
	}

	public int getId() {
		return id;
	}

	public int getTextId() {
		return textId;
	}

	public int getColor() {
		return color;
	}

	public int getTextureId() {
		return textureId;
	}

	/**
	 * Linear search over all values, so any id not listed here, including codes read from an Arc's
	 * split string, yields None rather than null.
	 */
	public static Corine fromInt(int id) {
		for (Corine type : Corine.values()) {
			if (type.id == id) return type;
		}
		return None;
	}

	/**
	 * Ranges are checked in order: below 200, below 300, 300 to 313, 314 to 324, below 500, and
	 * everything else. For example, Vineyards (221) gets the second value, MixedForest (313) the
	 * third, NaturalPastures (321) the fourth, and SeaAndOcean (523) the last.
	 */
	private static int color(int id) {
		if (id < 200) return 0xFF8C8C8C;
		if (id < 300) return 0xFFBDD125;
		if (id < 314) return 0xFF096F01;
		if (id < 325) return 0xFF01A55E;
		if (id < 500) return 0xFF008692;
		return 0xFF135E8C;
	}
}
