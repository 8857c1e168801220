package com.elnerix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.elnerix.app.ui.AboutScreen
import com.elnerix.app.ui.CatAppearanceScreen
import com.elnerix.app.ui.CategoriesScreen
import com.elnerix.app.ui.DiagnosticsScreen
import com.elnerix.app.ui.HistoryScreen
import com.elnerix.app.ui.HistoryViewModel
import com.elnerix.app.ui.HomeScreen
import com.elnerix.app.ui.HomeViewModel
import com.elnerix.app.ui.KeywordRuleEditScreen
import com.elnerix.app.ui.KeywordRulesScreen
import com.elnerix.app.ui.PermissionsScreen
import com.elnerix.app.ui.SoundSettingsScreen
import com.elnerix.app.ui.WatchRuleEditScreen
import com.elnerix.app.ui.WatchRulesScreen

/**
 * Top-level composable wiring the app's NavHost. Routes:
 *   - "home"                 : HomeScreen
 *   - "history"              : HistoryScreen
 *   - "permissions"          : PermissionsScreen
 *   - "categories"           : CategoriesScreen
 *   - "sound"                : SoundSettingsScreen
 *   - "keyword_rules"        : KeywordRulesScreen
 *   - "keyword_rule_edit/{id}": KeywordRuleEditScreen — id = -1 for new, >0 for existing
 *   - "watch_rules"          : WatchRulesScreen
 *   - "watch_rule_edit/{id}" : WatchRuleEditScreen — id = -1 for new, >0 for existing
 *   - "diagnostics"          : DiagnosticsScreen
 *   - "cat_appearance"       : CatAppearanceScreen
 *   - "about"                : AboutScreen
 */
@Composable
fun AppNav() {
    // The controller is remembered so the back stack survives recomposition; the click lambdas
    // below are keyed on it and are only rebuilt if it changes.
    val navController = rememberNavController()
    // The start route must match one of the composable routes declared below.
    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            // Inside a destination, viewModel() is scoped to that back stack entry, so the model
            // lives as long as "home" stays on the stack.
            val homeVm: HomeViewModel = viewModel()
            HomeScreen(
                vm = homeVm,
                onOpenHistory = remember(navController) { {
                    navController.navigate("history")
                } },
                onOpenPermissions = remember(navController) { {
                    navController.navigate("permissions")
                } },
                onOpenKeywordRules = remember(navController) { {
                    navController.navigate("keyword_rules")
                } },
                onOpenWatchRules = remember(navController) { {
                    navController.navigate("watch_rules")
                } },
                onOpenSound = remember(navController) { {
                    navController.navigate("sound")
                } },
                onOpenDiagnostics = remember(navController) { {
                    navController.navigate("diagnostics")
                } },
                onOpenCatAppearance = remember(navController) { {
                    navController.navigate("cat_appearance")
                } },
                onOpenAbout = remember(navController) { {
                    navController.navigate("about")
                } },
            )
        }
        composable("history") {
            val historyVm: HistoryViewModel = viewModel()
            HistoryScreen(
                vm = historyVm,
                onOpenCategories = remember(navController) { {
                    navController.navigate("categories")
                } },
            )
        }
        composable("permissions") { PermissionsScreen() }
        composable("categories") { CategoriesScreen() }
        composable("sound") { SoundSettingsScreen() }

        // Keyword rules list.
        composable("keyword_rules") {
            KeywordRulesScreen(
                onAdd = remember(navController) { {
                    // -1 is the "new rule" sentinel and matches the fallback the edit route uses
                    // for a missing or unparsable id.
                    navController.navigate("keyword_rule_edit/-1")
                } },
                onEdit = remember(navController) { { id ->
                    navController.navigate("keyword_rule_edit/$id")
                } },
            )
        }

        // Keyword rule edit screen. id = -1 for new rule, > 0 for existing.
        composable("keyword_rule_edit/{id}") { backStack ->
            val id = backStack.arguments?.getString("id")?.toLongOrNull() ?: -1L
            // No argument type is declared for {id}, so it arrives as a String; "abc" or a missing
            // argument both become -1 and open the screen as a new rule.
            KeywordRuleEditScreen(
                id = id,
                onDone = remember(navController) { { navController.popBackStack() } },
            )
        }

        // Watch rules list.
        composable("watch_rules") {
            WatchRulesScreen(
                onAdd = remember(navController) { {
                    navController.navigate("watch_rule_edit/-1")
                } },
                onEdit = remember(navController) { { id ->
                    navController.navigate("watch_rule_edit/$id")
                } },
            )
        }

        // Watch rule edit screen. id = -1 for new rule, > 0 for existing.
        composable("watch_rule_edit/{id}") { backStack ->
            val id = backStack.arguments?.getString("id")?.toLongOrNull() ?: -1L
            // Parsed the same way as the keyword rule id, so a bad id also opens as a new rule.
            WatchRuleEditScreen(
                id = id,
                onDone = remember(navController) { { navController.popBackStack() } },
            )
        }

        composable("diagnostics") { DiagnosticsScreen() }
        composable("cat_appearance") { CatAppearanceScreen() }

        composable("about") { AboutScreen() }
    }
}
