/*
 * Registers the app's built-in landscapes by turning eleven embedded text descriptions into info
 * objects and putting each one into LandscapeInfoCollection. Each text is wrapped in a
 * NativeLandscapeDescription; load walks the private array in declaration order, asks each wrapper
 * for its info, adjusts trial settings for two ids, and then hands the info to the collection. The
 * texts are not strict JSON: most keys are unquoted, numbers are mostly written as strings, and
 * the about values contain raw line breaks. LandscapeInfoCollection is the shared state this code
 * writes to, and in the shown code the descriptions reach it only through load.
 */
package yo.lib.mp.model.landscape

/**
 * As a Kotlin object this has one instance, and the descriptions array is built when the object is
 * first initialized. Reading the const values alone does not trigger that initialization, because
 * they are inlined at compile time.
 */
object NativeLandscapeInfos {
    /**
     * A compile-time constant, so its value is copied into every call site; changing it only takes
     * effect in code that is recompiled.
     */
    const val IS_VILLAGE_ALPHA = true
    /**
     * Also inlined at compile time, like the flag above. This string is a relative path with no
     * leading or trailing slash.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"

    /**
     * JSON packages to define minimum landscape info set.
     */
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
"""{
    name:"Classic", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Example Studio
Art: John Carter
Programming: Mark Stone"
}"""
        ),
        NativeLandscapeDescription(
"""{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"450",
			y:"750"
		},
		undisclosedSize: {
			width:"310",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "480",
			y:"750"
        },
        undisclosedSize: {
            width:"520",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "navGraph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "showMoodIndicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            }
        ]
        ,
        "actions": [
            "#1",
            "#2",
            "#test_grandpa",
            "#test_grandma",
            "#test_dog",
            "#test_cat",
            "#test_horse",
            "#test_cow",
            "#kite",
            "@snowball",
            "@grandma_cat_play",
            "patty_cake",
            "fish",
            "mona",
            "grandma",
            "cat",
            "dog",
            "dog_play",
            "cow",
            "horse",
            "cart",
            "#turns",
            "spade",
            "milk",
            "pig_chase",
            "snowman",
            "skating",
            "ski",
            "cup",
            "book",
            "sleigh",
            "tractor",
            "workout",
            "yoga",
            "tree",
            "balalayka",
            "guitar",
            "artist",
            "bench",
            "swim",
            "duck",
            "tamburin",
            "bucket",
            "mushroom",
            "thinking",
            "sunbathe",
            "scythe",
            "axe"
        ],

about:"(C) Example Studio
Art: John Carter, Mary Brook
Programming: Mark Stone"
}"""
        ),
        NativeLandscapeDescription(
"""{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Laura Hill, John Carter, Peter Lake, Mary Brook
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Nina Field, Paul R. Wood
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "370",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Nina Field, Paul R. Wood
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: John Carter, Sam Rivers
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Example Studio
Art: Sam Rivers, John Carter
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "566",
        "overlayCopyrightBar": "true",
        about: "(C) Example Studio
Art: Laura Hill, John Carter
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", 
   height: "1400", 
   horizonLevel: "795",
   "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: Laura Hill, John Carter
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
"""
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}"""
        ),
        NativeLandscapeDescription(
"""{name: "Sky", type: "plugin", id: "com.yowindow.sky",
        width: "1280", height: "1280",
       "overlayCopyrightBar": "true",
   about: "(C) Example Studio
Art: John Carter
Programming: Mark Stone"
}"""
        )
    )

    /**
     * Load [LandscapeInfo] objects to [LandscapeInfoCollection]
     */
    fun load() {
        // The loop follows array order, Classic first and Sky last, so the collection receives the
        // infos in that order too.
        for (description in DESCRIPTIONS) {
            // Every description is converted on every call to load, and nothing in this loop skips
            // an entry. The ids compared below are the same strings written in the id fields of
            // the Station and Ocean texts, so renaming an id in a text also means changing the
            // matching comparison here.
            val info = description.createInfo()

            // The override runs after createInfo and before put, so the object handed to the
            // collection already carries these trial settings. Only the info whose id equals this
            // string is touched; all other infos keep whatever values createInfo gave them.
            if ("com.yowindow.station" == info.id) {
                // The value 7 is assigned as it stands, replacing any value that came from
                // createInfo. The description texts contain no trial field of their own.
                info.trialDaysCounter = 7
                // Both trial fields are set together in this block, so neither one can be left at
                // its createInfo value for this id.
                info.rewardedTrial = false
            }

            // This block is identical to the Station one, so changing the trial terms for both
            // landscapes means editing both blocks. The two ids are different, which means at most
            // one of the two blocks can match any given info.
            if ("com.yowindow.ocean" == info.id) {
                // The same counter value of 7 as for Station, assigned the same way and again
                // overwriting the createInfo value.
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            // Every info is put into the collection, whether or not an override applied to it. If
            // load is called more than once, put is called again for each id, and what happens to
            // the earlier entries depends on how put handles a repeated id.
            LandscapeInfoCollection.put(info)
        }
    }
}
